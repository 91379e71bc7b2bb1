/*
 * Loads pages of exercises that can replace the one identified by swapExerciseUUID, searching by
 * name through ApiClient, and turns the gathered list into rows for a sectioned list.
 * sendApiRequest asks for the page after the given pagination, parses the JSON reply with Gson,
 * and either appends it to exerciseList or replaces exerciseList with it. It then calls
 * mapExerciseToSectionSwapViewHolderData, which posts the rows to exerciseDataList. Failures are
 * posted to swapExerciseError. loadMoreEnabled is shared by searching and plain browsing, and
 * nothing in this class sets it back to true.
 */
package com.valterel.kahunas.workout.swapExercise

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.newModels.KIOExercise
import com.valterel.kahunas.supportingFiles.newModels.KIOExercisesNew
import com.valterel.kahunas.supportingFiles.newModels.KIOPaginationNew
import com.valterel.kahunas.workout.common.BorderCategory
import com.google.gson.Gson

class SwapExerciseViewModel : ViewModel() {

    var swapExercise: Boolean? = null
    var swapMainType: Int? = null
    var swapMainPosition: Int? = null
    var swapInternalPosition: Int? = null


    /**
     * Values are set with postValue, so the mapping can run on the network callback's thread.
     */
    var exerciseDataList = MutableLiveData<ArrayList<SwapExerciseViewHolderData>>()
    var swapExerciseError = MutableLiveData<String>()
    /**
     * Each successful page assigns a new list here rather than mutating the old one.
     */
    var exerciseList =  arrayListOf<KIOExercise>()

    var mPagination: KIOPaginationNew? = null
    var mSearchPagination: KIOPaginationNew? = null
    /**
     * Turned off when a reply has no next_page or a failure message contains "found", which blocks
     * every later sendApiRequest call.
     */
    var loadMoreEnabled = true

    var swapExerciseUUID = ""

    /**
     * Builds a recommended section (is_alternative == 1) with dividers only between items, then
     * the other exercises with a divider after each item. For example, two recommended and one
     * other give Title, Exercise(TOP), GREY_DIVIDER, Exercise(BOTTOM), Title,
     * Exercise(WHOLE_ROUND), GREY_DIVIDER. An empty exerciseList posts an empty list.
     */
    fun mapExerciseToSectionSwapViewHolderData(){
        val list = arrayListOf<SwapExerciseViewHolderData>()

        if(exerciseList.isNotEmpty()){
            val recommendedExercise = exerciseList.filter { it?.is_alternative == 1 }
            if (recommendedExercise.isNotEmpty()){
                list.add(SwapExerciseViewHolderData.Title(
                    title = EXERCISE_SECTION_TITLE.RECOMMENDED_EXERCISES
                ))
            }
            recommendedExercise.forEachIndexed { index, kioExercise ->
                kioExercise?.let {
                    if (index>0){
                        list.add(SwapExerciseViewHolderData.GREY_DIVIDER)
                    }
                    list.add(SwapExerciseViewHolderData.Exercise(
                        border = getBorder(index, recommendedExercise.count()),
                        kioExercise = kioExercise
                    ))
                }
            }
            val allExercise = exerciseList.filter {
                (it?.is_alternative ?: 0) != 1
            }
            if (allExercise.isNotEmpty()){
                list.add(SwapExerciseViewHolderData.Title(
                    title = EXERCISE_SECTION_TITLE.ALL_EXERCISES
                ))
            }

            allExercise.forEachIndexed { index, kioExercise ->
                kioExercise?.let {
                    list.add(SwapExerciseViewHolderData.Exercise(
                        border = getBorder(index, allExercise.count()),
                        kioExercise = kioExercise
                    ))
                    list.add(SwapExerciseViewHolderData.GREY_DIVIDER)
                }
            }

            exerciseDataList.postValue(list)
        }else{
            exerciseDataList.postValue(list)
        }
    }

    /**
     * For size 3 the indices 0, 1 and 2 give TOP, EMPTY and BOTTOM; size 1 always gives the whole
     * rounded border.
     */
    fun getBorder(index: Int, size: Int): BorderCategory =
        when {
            size == 1 -> BorderCategory.WHOLE_ROUND_SECONDARY
            index == 0 -> BorderCategory.TOP_SECONDARY
            index == size - 1 -> BorderCategory.BOTTOM_SECONDARY
            else -> BorderCategory.EMPTY
        }

    fun sendApiRequest(search: String?, pagination: KIOPaginationNew?) {
        // No request once the last page has been reached
        if (loadMoreEnabled) {
            // With a null pagination, or one with no next_page, page 1 is requested.
            ApiClient.searchExercise(
                exerciseUUID = swapExerciseUUID,
                page = pagination?.next_page ?: 1,
                type = ExerciseSearchType.NAME.value,
                search = search,
                object : ApiHelper.ApiRequestCallback {
                    override fun onResponse(response: ApiResponse?) {
                        // If parsing fails, kioExercises is null, so paging stops and exerciseList
                        // keeps its old contents before the rows are rebuilt.
                        val kioExercises: KIOExercisesNew? = try {
                            Gson().fromJson(response?.data, KIOExercisesNew::class.java)
                        } catch (e: Exception) {
                            println("FORMAT_CAPUT $e")
                            null
                        }

                        val incomingExercises = arrayListOf<KIOExercise>()
                        // Search results and plain browsing keep separate paginations, chosen by
                        // whether search is empty.
                        if (!search.isNullOrEmpty()) {
                            mSearchPagination = kioExercises?.pagination
                            // Earlier items are kept only past page 1, so a first page replaces
                            // the list, and a missing current_page counts as page 1.
                            if ((mSearchPagination?.current_page ?: 1) > 1) {
                                incomingExercises.addAll(exerciseList)
                            }
                        } else {
                            mPagination = kioExercises?.pagination
                            if ((mPagination?.current_page ?: 1) > 1) {
                                incomingExercises.addAll(exerciseList)
                            }
                        }

                        if (kioExercises?.pagination?.next_page == null) {
                            loadMoreEnabled = false
                        }

                        // If the reply has no exercises, exerciseList is left unchanged even on
                        // page 1.
                        kioExercises?.exercises?.let {
                            incomingExercises.addAll(it)
                            exerciseList = incomingExercises
                        }
                        mapExerciseToSectionSwapViewHolderData()
                    }

                    override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                        // A message containing "found", in any case, ends paging; the list is
                        // cleared only while on the first page of the request's pagination.
                        if (message.orEmpty().contains("found", true)) {
                            loadMoreEnabled = false
                            swapExerciseError.postValue(message)
                            // This reads the pagination passed into the request, not the stored
                            // one, so the list is emptied only when that request started from page
                            // 1 or from no pagination.
                            if ((pagination?.current_page ?: 1) <= 1) {
                                exerciseList = arrayListOf()
                                mapExerciseToSectionSwapViewHolderData()
                            }

                        } else {
                            swapExerciseError.postValue(message)
                        }
                    }
                }
            )
        }
    }

    enum class EXERCISE_SECTION_TITLE {
        ALL_EXERCISES, RECOMMENDED_EXERCISES
    }
}
