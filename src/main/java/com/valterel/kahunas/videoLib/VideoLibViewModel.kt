package com.valterel.kahunas.videoLib

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOExercise
import com.valterel.kahunas.supportingFiles.model.KIOPagination

/** The video library list: the exercises shown so far, the last answer's pagination and whether more pages may load. */
class VideoLibViewModel : ViewModel() {
    val exercises = MutableLiveData<ArrayList<KIOExercise>>()
    var loadMoreEnabled = true
    /**
     * The last page answer's pagination; null before the first answer.
     */
    var pagination: KIOPagination? = null
}
