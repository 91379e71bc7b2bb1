/*
 * Runs the client home's background work. syncHealthData fetches yesterday's daily health readings
 * through one injected use case and passes each batch to the submit use case;
 * loadMessagesUnreadCount asks a third use case for the badge count. Results are exposed
 * read-only, as a StateFlow for the sync and LiveData for the count, so the screen can observe
 * them but not set them.
 */
package com.valterel.kahunas.client

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valterel.kahunas.business.FetchHealthDataUseCase
import com.valterel.kahunas.business.MessagesUnreadBadgeCountUseCase
import com.valterel.kahunas.business.SubmitHealthDataUseCase
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.valterel.kahunas.supportingFiles.wearables.CheckInType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/** The client home's data: yesterday's health data sent to the server, and the unread messages count. */
class ClientMainViewModel : ViewModel() {
    /**
     * Koin resolves these lazily on first use, so its modules must be loaded before either method
     * runs.
     */
    private val fetchHealthDataUseCase: FetchHealthDataUseCase by KoinJavaComponent.inject(FetchHealthDataUseCase::class.java)
    private val submitHealthDataUseCase: SubmitHealthDataUseCase by KoinJavaComponent.inject(SubmitHealthDataUseCase::class.java)
    private val messagesUnreadBadgeCountUseCase: MessagesUnreadBadgeCountUseCase by KoinJavaComponent.inject(
        MessagesUnreadBadgeCountUseCase::class.java,
    )

    /** Becomes true once yesterday's health data reached the server. */
    private val healthDataSynced = MutableStateFlow(false)
    val healthDataSyncLiveData: StateFlow<Boolean> = healthDataSynced.asStateFlow()

    private val messagesUnreadCount = MutableLiveData<Int?>()
    val clientMessagesUnreadCountLiveData: LiveData<Int?> = messagesUnreadCount

    fun syncHealthData() {
        viewModelScope.launch(Dispatchers.IO) {
            val start = DateTimeUtils.getYesterdayStartTime()
            val end = DateTimeUtils.getYesterdayEndTime()
            // Runs on the IO dispatcher in viewModelScope, so it is cancelled when the view model
            // is cleared. Every result the submit flow emits records the sync in DataManager and
            // sets the flag, which never goes back to false.
            fetchHealthDataUseCase(start, end, CheckInType.DAILY).collect { data ->
                submitHealthDataUseCase(data).collect {
                    DataManager.shared.healthDataSynced()
                    healthDataSynced.value = true
                }
            }
        }
    }

    fun loadMessagesUnreadCount() {
        // postValue works from any thread; if several counts are posted before the main thread
        // runs, observers get only the last one.
        messagesUnreadBadgeCountUseCase { count -> messagesUnreadCount.postValue(count) }
    }
}
