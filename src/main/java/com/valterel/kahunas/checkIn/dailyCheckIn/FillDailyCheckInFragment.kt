package com.valterel.kahunas.checkIn.dailyCheckIn

import android.os.Bundle
import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInFragment
import com.valterel.kahunas.checkIn.fillCheckIn.FillCheckInViewModel
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson

/**
 * The daily check-in form for one day (arg dailyCheckInSelectedDate, "yyyy-MM-dd"; today without
 * it): the check-in form screen with the client's daily form, its own draft and view model.
 */
class FillDailyCheckInFragment : FillCheckInFragment() {

    override val viewModelClass: Class<out FillCheckInViewModel> = FillDailyCheckInViewModel::class.java

    /** The draft kept for this day comes back; otherwise the daily form is loaded. */
    override fun loadForm(vm: FillCheckInViewModel, args: Bundle) {
        // Both sides are at the start of the day, so the isEqual check below matches a draft of
        // the same date.
        val day = args.getString("dailyCheckInSelectedDate")?.let { DateTimeUtils.convertStrToDateTime(it, "yyyy-MM-dd") }
            ?: DateTimeUtils.getCurrentDateTime().withTimeAtStartOfDay()
        vm.fetchData()
        // A draft is reused only when it has fields and belongs to the same day. A draft of
        // another day is replaced by a freshly loaded form.
        if (vm.currentCheckIn.value?.fieldsDescription != null && vm.getSelectedDate().isEqual(day)) return
        vm.setSelectedDate(day)
        ApiClient.viewDailyCheckInForm(answer { data -> vm.currentCheckIn.value = Gson().fromJson(data, KIOCheckInForm::class.java) })
    }

    override fun clearCache() = FillDailyCheckInViewModel.clearDailyCheckInCache()
}
