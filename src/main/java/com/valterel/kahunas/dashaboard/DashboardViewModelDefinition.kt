/*
 * Builds a DashboardViewModel by fetching nine use cases from a Koin scope and passing them
 * positionally to its constructor. As a function of (Scope, ParametersHolder), it can stand in for
 * a Koin definition lambda. The parameters holder is never read, so callers cannot supply runtime
 * arguments through it.
 */
package com.valterel.kahunas.dashaboard

import com.valterel.kahunas.business.FetchHealthDataUseCase
import com.valterel.kahunas.business.GetDailyHabitsLogs
import com.valterel.kahunas.business.GetUserLocalConfigUseCase
import com.valterel.kahunas.business.MessagesUnreadBadgeCountUseCase
import com.valterel.kahunas.business.SubmitHealthDataUseCase
import com.valterel.kahunas.business.SubmitWaterConsumedUseCase
import com.valterel.kahunas.data.business.FetchAndUpdateUserProfileUseCase
import com.valterel.kahunas.data.business.GetClientGraphData
import com.valterel.kahunas.data.business.UpdatePushTokenUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DashboardViewModelDefinition : (Scope, ParametersHolder) -> DashboardViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): DashboardViewModel {
        // The order of the get calls must match DashboardViewModel's constructor parameters, and
        // each get throws if its type has no definition in the scope.
        return DashboardViewModel(scope.get<GetDailyHabitsLogs>(),
            scope.get<GetClientGraphData>(),
            scope.get<MessagesUnreadBadgeCountUseCase>(),
            scope.get<FetchAndUpdateUserProfileUseCase>(),
            scope.get<SubmitWaterConsumedUseCase>(),
            scope.get<GetUserLocalConfigUseCase>(),
            scope.get<UpdatePushTokenUseCase>(),
            scope.get<SubmitHealthDataUseCase>(),
            scope.get<FetchHealthDataUseCase>()
        )
    }
}
