package com.valterel.kahunas.dashaboard.action

import com.valterel.kahunas.dashaboard.NetworkError
import com.valterel.kahunas.dtos.config.UserLocalConfig
import com.valterel.kahunas.dtos.dailyhabit.DailyHabitsHistory
import com.valterel.kahunas.dtos.graph.ClientDataRequestType
import com.valterel.kahunas.dtos.graph.ClientGraphData
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.model.WaterTracker

/**
 * What the dashboard screen asks for (the Get/Refresh/PostWaterIntake actions start a call) and
 * what the calls post back for DashboardReducer to put into the state.
 */
sealed class DashboardAction {
    object GetUserLocalConfig : DashboardAction()
    class GetWeightGraphData(val requestType: ClientDataRequestType, val startDate: String, val endDate: String) : DashboardAction()
    class GetStepsGraphData(val requestType: ClientDataRequestType, val startDate: String, val endDate: String) : DashboardAction()
    object RefreshUserProfile : DashboardAction()
    object GetDailyHabits : DashboardAction()
    /** quantity: the water to log; inputFieldValue: the number as the user typed it. */
    class PostWaterIntake(val quantity: Float, val inputFieldValue: Float) : DashboardAction()

    /**
     * From here on: results the calls post back for the reducer.
     */
    class ProgressUpdate(val isLoading: Boolean) : DashboardAction()
    /** The habits stored on the signed-in user when posted. */
    class PostDailyHabitsLogs(val habits: DailyHabitsHistory? = DataManager.shared.currentUser?.daily_habit) : DashboardAction()
    class Toast(val message: String) : DashboardAction()
    /**
     * requestType decides which graph in the state receives the data.
     */
    class PostGraphData(val data: List<ClientGraphData>, val requestType: ClientDataRequestType) : DashboardAction()
    class ShowLogout(val error: NetworkError?) : DashboardAction()
    class PostUnreadMessageCount(val count: Int) : DashboardAction()
    class PostUserLocalConfig(val config: List<UserLocalConfig>) : DashboardAction()
    class PostUserObject(val user: KIOUser?) : DashboardAction()
    class PostWaterIntakeResponse(val waterTracker: WaterTracker) : DashboardAction()
}
