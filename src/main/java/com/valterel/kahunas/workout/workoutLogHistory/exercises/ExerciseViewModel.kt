package com.valterel.kahunas.workout.workoutLogHistory.exercises

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.newModels.KIOPaginationNew
import com.valterel.kahunas.supportingFiles.newModels.TagsCouch

/**
 * The exercise list's state: its mode (library with header, pick to add, pick to swap), the list
 * and the paging of browsing and of searching, kept apart.
 */
class ExerciseViewModel : ViewModel() {
    var currentUser: KIOUser? = null
    /**
     * Null when the screen has no arguments.
     */
    var showHeader: Boolean? = null
    var requestFromAddExercise: Boolean? = null
    /**
     * Only true gives each row a check box, read once when the presenter is built.
     */
    var addExerciseToList: Boolean? = null
    var addExerciseSection: String? = null
    /** Item taps are handled only while this is exactly false. */
    var disbaleItemClick: Boolean? = false
    var swapExercise: Boolean? = null
    var swapExerciseUUID: String? = null
    var swapMainType: Int? = null
    var swapMainPosition: Int? = null
    var swapInternalPosition: Int? = null
    /** 0 searches by name, 1 by tags (the search spinner's position). */
    var coachPreferredSearchType: Int? = null
    var searchByTags: Boolean? = null
    var tagsList: List<String>? = null

    val exercises = MutableLiveData<ArrayList<Any>>()
    var loadMoreEnabled = true
    var pagination: KIOPaginationNew? = null
    /**
     * Searching pages on its own, so a search does not move the browsing page.
     */
    var searchPagination: KIOPaginationNew? = null
    val tagsCouch = MutableLiveData<TagsCouch?>()
}
