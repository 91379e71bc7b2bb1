package com.valterel.kahunas.checkIn.dailyCheckIn

import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInViewModel
import com.valterel.kahunas.supportingFiles.DataManager

/**
 * The daily check-in's state. FillCheckInViewModel.saveData keeps no weekly draft for it; the
 * daily screen itself is not part of this code (its destination is the shared placeholder).
 */
class FillDailyCheckInViewModel : FillCheckInViewModel() {

    companion object {
        /** Drops the flag of a daily check-in that could not be synced, so the next one starts clean. */
        fun clearDailyCheckInCache() {
            DataManager.shared.deleteSavedString(FillCheckInViewModel.unableToSycnh)
        }
    }
}
