package com.valterel.kahunas.checkIn.viewDailyCheckIns.photos

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOUser

/** The client whose progress photos are shown. */
class ProgressPhotosViewModel : ViewModel() {
    /**
     * Null until the fragment sets it from its argument or from the signed-in user.
     */
    val currentUser = MutableLiveData<KIOUser?>()
}
