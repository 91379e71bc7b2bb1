package com.valterel.kahunas.qnaForms

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOCheckInForm
import com.valterel.kahunas.uiUtils.Section

/** The form shown and whether it is a check-in form (Section.CheckIns) or a Q&A form (Section.QnA). */
class ViewCheckInFormViewModel : ViewModel() {
    /**
     * Null while no form is loaded.
     */
    val currentCheckIn = MutableLiveData<KIOCheckInForm?>()
    var type: Section? = null
}
