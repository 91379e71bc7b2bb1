package com.valterel.kahunas.data.business

import com.valterel.kahunas.dashaboard.NetworkResult
import com.valterel.kahunas.data.dashboard.DashboardApiService
import com.valterel.kahunas.data.dashboard.bearer
import com.valterel.kahunas.data.dashboard.networkResultFlow
import com.valterel.kahunas.data.dashboard.toNetworkResult
import com.valterel.kahunas.data.mapper.UserMapper
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import kotlinx.coroutines.flow.Flow

/**
 * Reads the signed-in user's profile from the server and stores it in place of the cached one
 * (the server does not send the token back, so the stored token is kept, nor the daily habits
 * that the dashboard keeps on the cached user, so those stored by the time the answer comes stay).
 */
class FetchAndUpdateUserProfileUseCase(private val apiService: DashboardApiService, private val mapper: UserMapper) {
    /**
     * Each call returns a new cold flow; nothing is requested until it is collected.
     */
    operator fun invoke(): Flow<NetworkResult<KIOUser>> = networkResultFlow {
        // Read once, so the token sent with the request is the one kept if the answer carries
        // none.
        val current = DataManager.shared.currentUser
        // With nobody signed in, the request still goes out, with an empty id and token.
        apiService.getUserProfile(current?.uuid ?: "", bearer(current?.user_token)).toNetworkResult { response ->
            mapper.mapToDomainModel(response).also { user ->
                user.user_token = user.user_token ?: current?.user_token
                // Read again from DataManager rather than from current, so habits stored while the
                // call ran are kept.
                user.daily_habit = user.daily_habit ?: DataManager.shared.currentUser?.daily_habit
                // Runs inside the mapping, so the cache is replaced before Success is emitted; a
                // failed answer leaves it as it was.
                DataManager.shared.updateUser(user)
            }
        }
    }
}
