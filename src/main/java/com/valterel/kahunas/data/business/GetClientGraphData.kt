/*
 * Builds one graph request as a flow: networkResultFlow emits Loading(true), the outcome and
 * Loading(false), and toNetworkResult turns a successful envelope into points through
 * ClientGraphDataMapper, while a 401 or a failed status becomes a Failure.
 */
package com.valterel.kahunas.data.business

import com.valterel.kahunas.dashaboard.NetworkResult
import com.valterel.kahunas.data.dashboard.DashboardApiService
import com.valterel.kahunas.data.dashboard.bearer
import com.valterel.kahunas.data.dashboard.networkResultFlow
import com.valterel.kahunas.data.dashboard.toNetworkResult
import com.valterel.kahunas.data.mapper.ClientGraphDataMapper
import com.valterel.kahunas.dtos.graph.ClientGraphData
import com.valterel.kahunas.dtos.graph.GetClientGraphParams
import kotlinx.coroutines.flow.Flow

/** The points of one of the client's graphs (weight or steps) between two days. */
class GetClientGraphData(private val apiService: DashboardApiService, private val mapper: ClientGraphDataMapper) {
    operator fun invoke(params: GetClientGraphParams): Flow<NetworkResult<List<ClientGraphData>>> = networkResultFlow {
        // The arguments follow the interface's order; the graph type goes as the enum's name (e.g.
        // WEIGHT), and bearer prefixes the token, so an empty token sends "Bearer ".
        apiService.getClientGraphData(
            params.uuid, params.requestType.name, params.company, params.startDate, params.endDate, bearer(params.userToken)
        ).toNetworkResult(mapper::mapToDomainModel)
    }
}
