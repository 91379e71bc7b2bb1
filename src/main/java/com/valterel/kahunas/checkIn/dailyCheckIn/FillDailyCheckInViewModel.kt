package com.valterel.kahunas.checkIn.dailyCheckIn

import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInViewModel
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson

/**
 * The daily check-in's state. It keeps its draft (the form and its day) under keys of its own, apart
 * from the weekly one, and the check-in use cases send that draft.
 */
class FillDailyCheckInViewModel : FillCheckInViewModel() {

    init {
        // Set in init, before any submit can run, so both use cases send the daily check-in.
        submitVideoUseCase.dailyCheckIn = true
        weeklyCheckInUseCase.dailyCheckIn = true
    }

    override fun saveData() {
        // Gson writes the text "null" for a missing form; fetchData reads that as no draft.
        DataManager.shared.saveString(Gson().toJson(currentCheckIn.value), currentDailyDataKey)
        DataManager.shared.saveString(DateTimeUtils.formatDateTime(getSelectedDate(), "yyyy-MM-dd HH:mm:ss"), dailySelectedDateKey)
    }

    override fun fetchData() {
        val saved = DataManager.shared.getSavedString(currentDailyDataKey)?.takeIf { it != "null" } ?: return
        currentCheckIn.value = Gson().fromJson(saved, KIOCheckInForm::class.java)
        // A draft without a saved date keeps the date the view model already has.
        DataManager.shared.getSavedString(dailySelectedDateKey)?.let {
            setSelectedDate(DateTimeUtils.convertStrToDateTime(it, "yyyy-MM-dd HH:mm:ss"))
        }
    }

    companion object {
        const val currentDailyDataKey = "FillDailyCheckIn.currentCheckIn"
        const val dailySelectedDateKey = "FillDailyCheckIn.selectedDateCheckIn"

        /** Drops the daily draft and the flag of a daily check-in that could not be synced, so the next one starts clean. */
        fun clearDailyCheckInCache() {
            DataManager.shared.deleteSavedString(FillCheckInViewModel.unableToSycnh)
            DataManager.shared.deleteSavedString(currentDailyDataKey)
            DataManager.shared.deleteSavedString(dailySelectedDateKey)
        }
    }
}
