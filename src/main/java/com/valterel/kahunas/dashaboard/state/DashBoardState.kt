package com.valterel.kahunas.dashaboard.state

import com.valterel.kahunas.dashaboard.NetworkError
import com.valterel.kahunas.dtos.config.UserLocalConfig
import com.valterel.kahunas.dtos.dailyhabit.DailyHabitsHistory
import com.valterel.kahunas.dtos.graph.ClientGraphData
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.model.WaterTracker

/**
 * What the dashboard shows. message is the last toast text; logoutError is set when the session
 * ended and the user must sign in again.
 */
data class DashBoardState(
    val isLoading: Boolean = false,
    val message: String? = null,
    val logoutError: NetworkError? = null,
    val user: KIOUser? = null,
    val localConfig: List<UserLocalConfig> = emptyList(),
    val weightGraph: List<ClientGraphData> = emptyList(),
    val stepsGraph: List<ClientGraphData> = emptyList(),
    val dailyHabits: DailyHabitsHistory? = null,
    val unreadMessageCount: Int = 0,
    val waterTracker: WaterTracker? = null,
) {
    companion object {
        /**
         * The starting state: nothing loaded, no message, no logout. Reducers copy the state, so
         * any field an action does not name keeps its value. The last message stays set after it
         * is shown.
         */
        val DEFAULT = DashBoardState()
    }
}
