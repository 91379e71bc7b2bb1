/*
 * Works as a plain function object: given the current state and an action it returns a copy, never
 * changing the state it was given. Each posted answer clears isLoading as it stores its data,
 * except the unread count and local config, which leave the loading flag as it was.
 */
package com.valterel.kahunas.dashaboard.reducer

import com.valterel.kahunas.dashaboard.action.DashboardAction
import com.valterel.kahunas.dashaboard.state.DashBoardState
import com.valterel.kahunas.dtos.graph.ClientDataRequestType

/** The next dashboard state for an action; requests leave the state as it is until their answer is posted. */
class DashboardReducer : (DashBoardState, DashboardAction) -> DashBoardState {
    override fun invoke(state: DashBoardState, action: DashboardAction): DashBoardState = when (action) {
        is DashboardAction.ProgressUpdate -> state.copy(isLoading = action.isLoading)
        is DashboardAction.Toast -> state.copy(isLoading = false, message = action.message)
        is DashboardAction.ShowLogout -> state.copy(isLoading = false, logoutError = action.error)
        is DashboardAction.PostGraphData -> when (action.requestType) {
            // This when is a value, so it must be exhaustive; a new request type needs its own
            // branch here for the code to compile.
            ClientDataRequestType.WEIGHT -> state.copy(isLoading = false, weightGraph = action.data)
            ClientDataRequestType.STEPS -> state.copy(isLoading = false, stepsGraph = action.data)
        }
        is DashboardAction.PostDailyHabitsLogs -> state.copy(isLoading = false, dailyHabits = action.habits)
        is DashboardAction.PostUnreadMessageCount -> state.copy(unreadMessageCount = action.count)
        is DashboardAction.PostUserLocalConfig -> state.copy(localConfig = action.config)
        is DashboardAction.PostUserObject -> state.copy(isLoading = false, user = action.user)
        is DashboardAction.PostWaterIntakeResponse -> state.copy(isLoading = false, waterTracker = action.waterTracker)
        else -> state
    }
}
