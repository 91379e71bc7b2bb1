/*
 * Drives the dashboard screen. Actions from the UI arrive in processAction, go to the base class
 * first, and then start coroutines that call the matching use cases. Each Loading, Success or
 * Failure result is turned back into dispatched actions. Several requests need the logged-in user
 * from DataManager.shared and do nothing without one, and daily habit and water tracker results
 * are also written onto that stored user. Health data sync runs on its own on the IO dispatcher:
 * it catches up on missed days and sets healthDataSyncLiveData to true once a submission emits.
 */
package com.valterel.kahunas.dashaboard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.valterel.kahunas.base.common.base.BaseViewModel
import com.valterel.kahunas.business.FetchHealthDataUseCase
import com.valterel.kahunas.business.GetDailyHabitsLogs
import com.valterel.kahunas.business.GetUserLocalConfigUseCase
import com.valterel.kahunas.business.MessagesUnreadBadgeCountUseCase
import com.valterel.kahunas.business.SubmitHealthDataUseCase
import com.valterel.kahunas.business.SubmitWaterConsumedUseCase
import com.valterel.kahunas.dashaboard.action.DashboardAction
import com.valterel.kahunas.dashaboard.reducer.DashboardReducer
import com.valterel.kahunas.dashaboard.state.DashBoardState
import com.valterel.kahunas.data.business.FetchAndUpdateUserProfileUseCase
import com.valterel.kahunas.data.business.GetClientGraphData
import com.valterel.kahunas.data.business.UpdatePushTokenUseCase
import com.valterel.kahunas.dtos.dailyhabit.ViewDailyHabitLogsParams
import com.valterel.kahunas.dtos.graph.ClientDataRequestType
import com.valterel.kahunas.dtos.graph.GetClientGraphParams
import com.valterel.kahunas.dtos.watertracker.WaterTrackerParams
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.WaterTracker
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.valterel.kahunas.supportingFiles.wearables.CheckInType
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.joda.time.DateTimeZone

/**
 * The base class gets DashBoardState.DEFAULT as its starting state and a fresh DashboardReducer.
 * The use cases are invoked as functions, and every coroutine here is launched in viewModelScope,
 * so each one ends when the view model is cleared.
 */
class DashboardViewModel(
    private val getDailyHabitsLogs: GetDailyHabitsLogs,
    private val getClientGraphData: GetClientGraphData,
    private val messagesUnreadBadgeCountUseCase: MessagesUnreadBadgeCountUseCase,
    private val fetchAndUpdateUserProfileUseCase: FetchAndUpdateUserProfileUseCase,
    private val submitWaterConsumedUseCase: SubmitWaterConsumedUseCase,
    private val getUserLocalConfigUseCase: GetUserLocalConfigUseCase,
    private val updatePushTokenUseCase: UpdatePushTokenUseCase,
    private val submitHealthDataUseCase: SubmitHealthDataUseCase,
    private val fetchHealthDataUseCase: FetchHealthDataUseCase
) :
    BaseViewModel<DashBoardState, DashboardAction>(
        DashBoardState.DEFAULT,
        DashboardReducer()
    ) {
    /**
     * The last tracker the server returned. It is set only by updateTrackerData and stays null
     * until a water submission succeeds with data.
     */
    private var waterTracker: WaterTracker? = null
    /**
     * Receives each tracker the server returns after a water submission. postValue can be called
     * from any thread, and LiveData may hand observers only the latest of several quick updates.
     */
    val waterTrackerRecordUpdate = MutableLiveData<WaterTracker?>()
    var hideAlertDialogLiveData =
        MutableLiveData<Boolean>(false)

    /**
     * Starts false and is only ever set to true in this class. StateFlow skips equal values, so
     * collectors see the switch to true once even when several submissions emit.
     */
    private val _healthDataSynced = MutableStateFlow(false)
    val healthDataSyncLiveData: StateFlow<Boolean> = _healthDataSynced.asStateFlow()

    companion object {
        const val IS_WATER_TRACK_ENABLED = "IS_WATER_TRACK_ENABLED"

    }


    /**
     * Weight and steps share one loader and differ only by requestType. getUserProfile and
     * fetchChatUnreadBadgeCount return before their results arrive, so nothing here orders the
     * outcomes of the three refresh calls. Any other action gets no extra work in this method.
     */
    override fun processAction(action: DashboardAction) {
        super.processAction(action)
        when (action) {
            is DashboardAction.GetUserLocalConfig -> {
                getUserConfig()
            }

            is DashboardAction.GetWeightGraphData -> {
                fetchClientGraphData(
                    action.requestType,
                    action.startDate,
                    action.endDate
                )
            }

            is DashboardAction.GetStepsGraphData -> {
                fetchClientGraphData(
                    action.requestType,
                    action.startDate,
                    action.endDate
                )
            }

            is DashboardAction.RefreshUserProfile -> {
                getUserProfile()
                fetchChatUnreadBadgeCount()
                updatePushTokenUseCase()
            }

            is DashboardAction.GetDailyHabits -> {
                fetchDailyHabitsLogs()
            }

            is DashboardAction.PostWaterIntake -> {
                submitWaterIntake(action.quantity, action.inputFieldValue)
            }
            else -> {}
        }
    }

    fun syncHealthData() {
        viewModelScope.launch(Dispatchers.IO) {
            // The stored time is read as UTC through Joda, rebuilt as a java.time Instant from its
            // epoch millis, and placed in the device zone so it can be compared with the yesterday
            // bounds. If no sync time is stored, the result is null.
            val lastSyncStartTime = DataManager.shared.lastHealthDataSyncTime
                ?.toDateTime(DateTimeZone.UTC)?.toInstant()
                ?.let { Instant.ofEpochMilli(it.millis) }
                ?.atZone(ZoneId.systemDefault())
            val yesterdayStartTime = DateTimeUtils.getYesterdayStartTime()
            val yesterdayEndTime = DateTimeUtils.getYesterdayEndTime()

            // Example: yesterday starts on the 9th at midnight, so the cut-off is the 8th at
            // midnight. A last sync on the 7th at 15:00 is before it, so the days from the 7th
            // through yesterday are synced. A last sync on the 8th, or none at all, syncs only
            // yesterday.
            if (lastSyncStartTime?.isBefore(yesterdayStartTime.minus(1, ChronoUnit.DAYS)) == true) {
                syncMissingDays(lastSyncStartTime, yesterdayEndTime)
            } else {
                fetchAndSubmitHealthData(yesterdayStartTime, yesterdayEndTime)
            }
        }
    }

    private suspend fun fetchAndSubmitHealthData(startTime: ZonedDateTime, endTime: ZonedDateTime) {
        // Each batch fetched for the range is submitted, and each emission of that submission
        // marks the sync through DataManager and sets the flag. Both collects suspend, so a caller
        // resumes only after the whole range has been fetched and submitted.
        fetchHealthDataUseCase(startTime, endTime, CheckInType.DAILY).collect { data ->
            submitHealthDataUseCase(data).collect { _ ->
                DataManager().healthDataSynced()
                _healthDataSynced.value = true
            }
        }
    }

    /**
     * Walks day by day from the start of lastSync's day up to the end of yesterday, limited to
     * seven days.
     */
    private suspend fun syncMissingDays(lastSync: ZonedDateTime, yesterdayEnd: ZonedDateTime) {
        // Starting at midnight of the last sync's own day means that day is sent again in full,
        // not just from the moment of the sync.
        var dayStart = lastSync.truncatedTo(ChronoUnit.DAYS)
        // At most the last seven days are synced
        if (ChronoUnit.DAYS.between(lastSync, yesterdayEnd) >= 7) {
            // Example: with yesterday ending on the 10th, this gives the start of the 4th in
            // yesterday's zone, so days 4 through 10 make seven days.
            dayStart = yesterdayEnd.minusDays(6).toLocalDate().atStartOfDay(yesterdayEnd.zone)
        }

        // Each pass covers one calendar day, such as midnight to 23:59:59.999, and starts only
        // after the previous day's fetch and submit have finished. The loop ends once the next
        // midnight lies after yesterdayEnd.
        while (!dayStart.isAfter(yesterdayEnd)) {
            val dayEnd = dayStart.plusDays(1).minus(1, ChronoUnit.MILLIS)
            fetchAndSubmitHealthData(dayStart, dayEnd)
            dayStart = dayStart.plusDays(1)
        }

    }

    private fun fetchDailyHabitsLogs() {
        // Without a logged-in user, nothing is requested and no progress is shown. A missing
        // company, uuid or token is sent as an empty string.
        DataManager.shared.currentUser?.let { currentUser ->
            viewModelScope.launch {
                val params = ViewDailyHabitLogsParams(
                    currentUser.company ?: "",
                    currentUser.uuid ?: "",
                    currentUser.user_token ?: ""
                )
                getDailyHabitsLogs(params).collect {
                    when (it) {
                        is NetworkResult.Loading -> {
                            // Loading carries the progress flag, and a null flag counts as false.
                            dispatch(DashboardAction.ProgressUpdate(it.data ?: false))
                        }
                        is NetworkResult.Success -> {
                            // The fetched habits are stored on the user and persisted before
                            // PostDailyHabitsLogs is dispatched. That action carries no data of
                            // its own.
                            currentUser?.let { user ->
                                user.daily_habit = it.data
                                DataManager.shared.updateUser(user)
                                dispatch(DashboardAction.PostDailyHabitsLogs())
                            }
                        }
                        is NetworkResult.Failure -> {
                            // Every failure in this flow becomes a toast, with a fallback message
                            // when the error has none.
                            dispatch(
                                DashboardAction.Toast(
                                    it.error?.message ?: AppString.STRING_SOMETHING_WENT_WRONG
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves both the weight and the step graphs. The given requestType is passed back in
     * PostGraphData, so the two kinds of result can be told apart.
     */
    private fun fetchClientGraphData(
        requestType: ClientDataRequestType,
        startDate: String,
        endDate: String
    ) {
        DataManager.shared.currentUser?.let { user ->
            viewModelScope.launch {
                val graphParams = GetClientGraphParams(
                    requestType,
                    user.company ?: "",
                    user.uuid ?: "",
                    user.user_token ?: "",
                    startDate, endDate
                )
                getClientGraphData(graphParams).collect {
                    when (it) {
                        is NetworkResult.Loading -> {
                            dispatch(DashboardAction.ProgressUpdate(it.data ?: false))
                        }
                        is NetworkResult.Success -> {
                            // A null payload is posted as an empty list.
                            dispatch(DashboardAction.PostGraphData(it.data ?: listOf(), requestType))
                        }
                        is NetworkResult.Failure -> {
                            // An error with LOGOUT_CODE asks for a logout instead of showing a
                            // toast.
                            when (it.error?.code) {
                                NetworkError.LOGOUT_CODE -> {
                                    dispatch(DashboardAction.ShowLogout(it.error))
                                }
                                else -> {
                                    dispatch(
                                        DashboardAction.Toast(
                                            it.error?.message
                                                ?: AppString.STRING_SOMETHING_WENT_WRONG
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun fetchChatUnreadBadgeCount() {
        // The current user only gates the call and is not passed on. A null response dispatches
        // nothing, so the badge count is left unchanged.
        DataManager.shared.currentUser?.let {
            messagesUnreadBadgeCountUseCase { unreadMessageResponse ->
                unreadMessageResponse?.let {
                    dispatch(DashboardAction.PostUnreadMessageCount(it))
                }
            }
        }

    }

    private fun getUserConfig() {
        // Only Success is acted on. Loading shows no progress and failures are dropped without a
        // toast. A null list is posted as empty.
        viewModelScope.launch {
            getUserLocalConfigUseCase().collect {
                when (it) {
                    is NetworkResult.Success -> {
                        dispatch(DashboardAction.PostUserLocalConfig(it.data ?: listOf()))
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun getUserProfile() {
        // Runs without checking for a logged-in user.
        viewModelScope.launch {
            fetchAndUpdateUserProfileUseCase().collect {
                when (it) {
                    is NetworkResult.Loading -> {
                        dispatch(DashboardAction.ProgressUpdate(it.data ?: false))
                    }
                    is NetworkResult.Success -> {
                        dispatch(DashboardAction.PostUserObject(it.data))
                        // When the stored user already holds daily habits, PostDailyHabitsLogs is
                        // dispatched again after the user object. This mirrors what
                        // fetchDailyHabitsLogs does after storing freshly fetched habits.
                        DataManager.shared.currentUser?.let { user ->
                            user.daily_habit?.let {
                                dispatch(DashboardAction.PostDailyHabitsLogs())
                            }
                        }
                    }
                    is NetworkResult.Failure -> {
                        when (it.error?.code) {
                            NetworkError.LOGOUT_CODE -> {
                                dispatch(DashboardAction.ShowLogout(it.error))
                            }
                            else -> {
                                dispatch(
                                    DashboardAction.Toast(
                                        it.error?.message
                                            ?: AppString.STRING_SOMETHING_WENT_WRONG
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun submitWaterIntake(quantity: Float, inputFieldValue: Float) {
        DataManager.shared.currentUser?.let { user ->
            viewModelScope.launch {
                // Only quantity is sent, stamped with the current UTC time in yyyy-MM-dd HH:mm:ss
                // form. inputFieldValue is not sent and only travels on to updateTrackerData.
                val params = WaterTrackerParams(
                    quantity = quantity, checkInDate = DateTimeUtils.formatDateTime(
                        DateTimeUtils.getCurrentDateTimeUTC(),
                        "yyyy-MM-dd HH:mm:ss"
                    ), userToken = user.user_token ?: ""
                )
                submitWaterConsumedUseCase(params).collect {
                    when (it) {
                        is NetworkResult.Loading -> {
                            dispatch(DashboardAction.ProgressUpdate(it.data ?: false))
                        }
                        is NetworkResult.Success -> {
                            // A success without a nested tracker dispatches nothing and updates
                            // nothing.
                            it.data?.data?.let { responseData ->
                                dispatch(
                                    DashboardAction.PostWaterIntakeResponse(
                                        responseData
                                    )
                                )
                                updateTrackerData(
                                    responseData, quantity, inputFieldValue
                                )
                            }
                        }
                        is NetworkResult.Failure -> {
                            when (it.error?.code) {
                                NetworkError.LOGOUT_CODE -> {
                                    dispatch(DashboardAction.ShowLogout(it.error))
                                }
                                else -> {
                                    dispatch(
                                        DashboardAction.Toast(
                                            it.error?.message
                                                ?: AppString.STRING_SOMETHING_WENT_WRONG
                                        )
                                    )
                                }

                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * The tracker the server answered (its totals already count quantity, typed as inputFieldValue)
     * becomes the last known one, on the stored user too, and is published.
     */
    private fun updateTrackerData(responseData: WaterTracker, quantity: Float, inputFieldValue: Float) {
        // The field is set first, then the stored user, and only then are observers notified.
        // Anything reacting to the LiveData therefore finds DataManager already holding the new
        // tracker.
        waterTracker = responseData
        DataManager.shared.currentUser?.let { user ->
            user.water_tracker = responseData
            DataManager.shared.updateUser(user)
        }
        waterTrackerRecordUpdate.postValue(responseData)
    }
}
