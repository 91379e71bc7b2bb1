/*
 * Keeps the state of a check-in form while it is filled in, saves it to DataManager as JSON so it
 * can be restored later, and submits it. The isQnA flag picks which storage key saveData and
 * fetchData use, so it must be set before either is called. On submit, submitCheckIn gets a map of
 * files from SubmitVideoUseCase and passes it on to submitWeeklyCheckIn. That method saves the
 * draft and forwards each result from WeeklyCheckInUseCase to the caller's callback. The static
 * clearScreenCache removes the saved keys and deletes the compressed files listed in DataManager.
 */
package com.valterel.kahunas.checkIn.fillCheckIn

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valterel.kahunas.base.common.base.BaseUseCase
import com.valterel.kahunas.base.common.error.ErrorEntity
import com.valterel.kahunas.base.common.functional.Either
import com.valterel.kahunas.checkIn.dailyCheckIn.FillDailyCheckInViewModel
import com.valterel.kahunas.data.business.SubmitVideoUseCase
import com.valterel.kahunas.data.business.WeeklyCheckInUseCase
import com.valterel.kahunas.goal.GoalViewViewModel
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

/**
 * The class is open. saveData skips its non-QnA saving when the instance is a
 * FillDailyCheckInViewModel or a GoalViewViewModel.
 */
open class FillCheckInViewModel : ViewModel(), KoinComponent {
    private var isQnA = false
    private var welcomeVideo: String? = null
    open var currentCheckIn = MutableLiveData<KIOCheckInForm>()
    open var permissionsGranted = MutableLiveData<Boolean>()
    /**
     * This is nullable. fetchData sets it to false whenever it restores a saved non-QnA draft.
     */
    private var isNewCheckIn: Boolean? = false
    /**
     * Both the date and the time default to the moment the view model is built. Only selectedDate
     * is saved and restored.
     */
    private var selectedDate = DateTimeUtils.getCurrentDateTime()
    private var selectedTime = DateTimeUtils.getCurrentDateTime()
    private var isEditRequest = false
    private var editCheckInUUID: String? = null
    /**
     * Koin resolves both use cases lazily, on first access.
     */
    val submitVideoUseCase: SubmitVideoUseCase by inject()
    val weeklyCheckInUseCase: WeeklyCheckInUseCase by inject()


    fun isQnA(): Boolean {
        return isQnA
    }

    fun setQnA(qnA: Boolean) {
        isQnA = qnA
    }

    fun getWelcomeVideo(): String? {
        return welcomeVideo
    }

    fun setWelcomeVideo(welcomeVideo: String?) {
        this.welcomeVideo = welcomeVideo
    }

    fun isNewCheckIn(): Boolean? {
        return isNewCheckIn
    }

    fun setNewCheckIn(newCheckIn: Boolean?) {
        isNewCheckIn = newCheckIn
    }

    fun getSelectedDate(): DateTime {
        return selectedDate
    }

    fun setSelectedDate(selectedDate: DateTime) {
        this.selectedDate = selectedDate
    }

    fun getSelectedTime(): DateTime {
        return selectedTime
    }

    fun setSelectedTime(selectedTime: DateTime) {
        this.selectedTime = selectedTime
    }

    fun isEditRequest(): Boolean {
        return isEditRequest
    }

    fun setEditRequest(editRequest: Boolean) {
        isEditRequest = editRequest
    }

    fun getEditCheckInUUID(): String? {
        return editCheckInUUID
    }

    fun setEditCheckInUUID(editCheckInUUID: String?) {
        this.editCheckInUUID = editCheckInUUID
    }

    /***
     * This function will update this view model data into the data manager for later usage.
     */
    open fun saveData() {
        // The QnA branch stores only the form and writes no date keys.
        if (isQnA) {
            // A null form is written by Gson as the text "null".
            DataManager.shared.saveString(Gson().toJson(currentCheckIn.value), currentQnADataKey)
        } else {
            // Skipped for FillDailyCheckInViewModel and GoalViewViewModel
            if (this !is FillDailyCheckInViewModel && this !is GoalViewViewModel){
                try {
                    DataManager.shared.saveString(
                        Gson().toJson(currentCheckIn.value),
                        currentDataKey
                    )
                    // This is the current day and short month name, in display form. fetchData
                    // never reads it back.
                    DataManager.shared.saveString(
                        DateTimeUtils.formatDateTime(DateTimeUtils.getCurrentDateTime(), "d MMM"),
                        checkInSavedDateKey
                    )
                    // This pattern must match the one fetchData uses to parse the value back into
                    // selectedDate.
                    DataManager.shared.saveString(
                        DateTimeUtils.formatDateTime(selectedDate, "yyyy-MM-dd HH:mm:ss"),
                        checkInSelectedDateKey
                    )
                } catch (e: Exception) {
                    // Any write that finished before the exception stays stored.
                    e.printStackTrace()
                }
            }
        }
    }

    /***
     * This fetches the FillCheckInViewModel last saved data from the data manager.
     */
    open fun fetchData() {
        if (isQnA) {
            // Here the text "null" is not filtered out, and Gson turns it into a null form value.
            DataManager.shared.getSavedString(currentQnADataKey)?.let {
                val response: KIOCheckInForm? = Gson().fromJson(it, KIOCheckInForm::class.java)
                currentCheckIn.value = response
            }
        } else {
            DataManager.shared.getSavedString(currentDataKey)?.let {
                // This skips a draft that was saved while the form was null.
                if (it != "null") {
                    isNewCheckIn =false
                    val response: KIOCheckInForm? =
                        Gson().fromJson(it, KIOCheckInForm::class.java)
                    currentCheckIn.value = response
                    // If no selected date was saved, selectedDate keeps its current value.
                    DataManager.shared.getSavedString(checkInSelectedDateKey)?.let {
                            savedDate ->
                        selectedDate = DateTimeUtils.convertStrToDateTime(savedDate, "yyyy-MM-dd HH:mm:ss")
                    }
                }
            }
        }
    }

    fun submitCheckIn(
        libraryId: String,
        either: (Either<ErrorEntity, BaseUseCase.None>) -> Unit
    ) {
        viewModelScope.launch {
            // The map keys are object keys and the values are file paths. The pairs are copied as
            // they are into the map sent with the check-in.
            val filesLists: HashMap<String, String> = submitVideoUseCase.invoke(libraryId)
            var processRequests = false
            val videoLibraryIds: HashMap<String, String> = hashMapOf()
            var errorOccurred = false
            // The counter drops by one per entry, so the submit fires on the last entry. For
            // example, with three entries it goes 2, 1, 0 and submits on the third, after every
            // pair has been copied. processRequests makes sure the submit happens only once.
            var remainingRequests = filesLists.size
            filesLists.forEach { (objectKey, filePath) ->
                remainingRequests--
                videoLibraryIds[objectKey] = filePath
                // Submit the check-in once every file has been handled
                if (remainingRequests == 0 && !errorOccurred && !processRequests) {
                    processRequests = true
                    submitWeeklyCheckIn(videoLibraryIds, either)
                }
            }
            // With no files the loop above never runs, so the check-in is sent here.
            if (filesLists.isEmpty()) submitWeeklyCheckIn(videoLibraryIds, either)
        }
    }

    /**
     * The draft is saved first, before the request is launched, so it is stored whatever the
     * request returns.
     */
    internal fun submitWeeklyCheckIn(
        videoIds: HashMap<String, String>,
        either: (Either<ErrorEntity, BaseUseCase.None>) -> Unit
    ) {
        saveData()
        viewModelScope.launch {
            // The callback runs once for every value the flow emits.
            weeklyCheckInUseCase.invoke(videoIds).collect {
                either(it)
            }
        }
    }

    companion object {
        const val currentDataKey = "FillCheckIn.currentCheckIn"
        const val currentQnADataKey = "FillCheckIn.currentQnACheckIn"
        const val checkInSavedDateKey = "FillCheckIn.dateCheckIn"
        const val checkInSelectedDateKey = "FillCheckIn.selectedDateCheckIn"
        /**
         * This key uses a different prefix from the others but is cleared together with them.
         */
        const val unableToSycnh = "FillDailyCheckIn.unableToSycnh"

        /**
         * Removes the form, QnA form, selected date and sync keys. The key holding the saved
         * display date is not deleted here.
         */
        fun clearScreenCache() {
            DataManager.shared.deleteSavedString(unableToSycnh)
            DataManager.shared.deleteSavedString(currentDataKey)
            DataManager.shared.deleteSavedString(currentQnADataKey)
            DataManager.shared.deleteSavedString(checkInSelectedDateKey)
            // Nothing is deleted when the file list is null. Paths that no longer exist are
            // skipped, and the result of delete is ignored.
            DataManager.shared.compressedFilesData?.let { fileData ->
                fileData.forEach { path ->
                    val currentFile = File(path)
                    if (currentFile.exists()) {
                        currentFile.delete()
                    }
                }
            }
        }
    }
}
