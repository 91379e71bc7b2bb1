/*
 * Drives an exercise picker screen: it builds a presenter over the fragment's views, wires the
 * back button, search, pull-to-refresh and scroll-to-bottom paging, then requests the first page.
 * Every trigger sets the view model's pagination page and calls loadData. Its response replaces or
 * extends the exercises LiveData, and the observer pushes that list into the presenter. The view
 * model's pagination and loadMoreEnabled are shared by all triggers. Picking an exercise stores a
 * JSON ExerciseChangeResult in the previous back stack entry's saved state, then navigates up.
 */
package com.valterel.kahunas.logWorkout.addExercise

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.widget.NestedScrollView
import androidx.navigation.fragment.findNavController
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOExercise
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.videoLib.VideoLibViewModel
import com.google.gson.Gson

class AddExerciseProvider(
    var controller: AddExerciseFragment,
    var viewModel: VideoLibViewModel
) {

    /**
     * Property initializers run before the init block, so presenter already exists when the setup
     * methods below use it.
     */
    private var presenter: AddExercisePresenter? = AddExercisePresenter(controller)

    init {
        initTargets()
        setupRecycler()
        setupSearch()
        loadData()
    }

    //initialization with the presenter and it's targets...
    private fun initTargets() {
        controller.binding?.headerView?.backButton?.setOnClickListener { controller.activity?.onBackPressed() }
        controller.viewLifecycleOwner.let {
            // Bound to the view lifecycle, so updates stop once the fragment's view is destroyed;
            // a null list is shown as empty.
            viewModel.exercises.observe(it) {
                presenter?.updateList(it ?: arrayListOf())
            }
        }
        presenter?.adapter?.setOnExerciseSelect {
            navigateBack(it)
        }
    }

    private fun navigateBack(result: KIOExercise) {

        // The result goes to the previous entry's savedStateHandle before navigateUp. With no
        // previous entry nothing is stored, but navigation still happens.
        val prevBackstackEntry = controller.findNavController().previousBackStackEntry
        val savedStateHandle = prevBackstackEntry?.savedStateHandle
        // The "action" argument picks the saved-state key, and only the swap case carries
        // position. Missing int arguments fall back to -1, and null arguments give null.
        if (controller.arguments?.getString("action") == "RESULT_FROM_SWAP_EXERCISE") {
            val savedData = ExerciseChangeResult(
                result,
                controller.arguments?.getInt("topPosition", -1),
                controller.arguments?.getInt("position", -1),
                controller.arguments?.getInt("destination", -1)
            )
            savedStateHandle?.set("RESULT_FROM_SWAP_EXERCISE", Gson().toJson(savedData))
        } else {
            // position is left at its default value
            val savedData = ExerciseChangeResult(
                result,
                controller.arguments?.getInt("topPosition", -1),
                destination = controller.arguments?.getInt("destination", -1)
            )
            savedStateHandle?.set("RESULT_FROM_ADD_EXERCISE", Gson().toJson(savedData))
        }
        controller.findNavController().navigateUp()
    }

    fun setupSearch() {
        presenter?.searchTextField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke restarts from page 1 with a new request. The loadMoreEnabled set
                // here is overwritten from nextpage when the response arrives.
                viewModel.loadMoreEnabled = presenter?.searchTextField?.text.isNullOrEmpty()
                viewModel.pagination?.page = 1
                loadData()
            }

            override fun afterTextChanged(s: Editable?) {
                presenter?.clearButton?.visibility =
                    if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

        })
        // Returning false leaves the editor action to the default handling as well.
        presenter?.searchTextField?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {

                    viewModel.loadMoreEnabled = presenter?.searchTextField?.text.isNullOrEmpty()
                    viewModel.pagination?.page = 1
                    loadData()
                    controller.activity?.let { Extensions.closeSoftKeyboard(it, presenter?.searchTextField) }
                }

            }
            false
        }
        // Clearing resets paging and reloads the unfiltered list from page 1.
        presenter?.clearButton?.setOnClickListener {
            presenter?.searchTextField?.setText("")
            controller.activity?.let { Extensions.closeSoftKeyboard(it, presenter?.searchTextField) }
            viewModel.loadMoreEnabled = true
            viewModel.pagination?.page = 1
            loadData()
        }
    }

    fun setupRecycler() {
        presenter?.swipeRefreshLayout?.setOnRefreshListener {
            viewModel.loadMoreEnabled = true
            viewModel.pagination?.page = 1
            loadData()
        }
        presenter?.scrollView?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (scrollY == v.getChildAt(0)!!.measuredHeight - v.measuredHeight) {
                if (viewModel.loadMoreEnabled) {
                    presenter?.swipeRefreshLayout?.isRefreshing = true
                    // A null pagination counts as page 0, so the request asks for page 1.
                    viewModel.pagination?.page = (viewModel.pagination?.page ?: 0) + 1
                    loadData()
                }
            }
        })
    }

    //initialization with the model class and it's network calls...
    fun refreshData() {
        // Clears the presenter's views, then reloads with whatever page the view model currently
        // holds.
        presenter?.clearViews()
        loadData()
    }

    fun loadData() {
        val search = presenter?.searchTextField?.text.toString()
        val page = viewModel.pagination?.page ?: 1
        controller.let {

            ApiClient.videoLib(page, search, object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    presenter?.swipeRefreshLayout?.isRefreshing = false
                    Log.d("API", response.toString())
                    viewModel.pagination = response?.pagination
                    // A missing nextpage counts as 0, which stops further paging.
                    viewModel.loadMoreEnabled = (viewModel.pagination?.nextpage ?: 0) > 0

                    try {
                        val gson = Gson()

                        val list = gson.fromJson(
                            response?.data?.asJsonArray, Array<KIOExercise>::class.java
                        ).toMutableList()
                        // Later pages are appended after the rows already loaded, so 20 loaded
                        // rows plus a 20-row page 2 give 40. Page 1 replaces the list.
                        if ((viewModel.pagination?.page ?: 1) > 1) {
                            list.addAll(0, viewModel.exercises.value ?: listOf())
                        }
                        viewModel.exercises.value = ArrayList(list)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    presenter?.swipeRefreshLayout?.isRefreshing = false
                    // Any message containing "found", in any case, is treated as the end of
                    // results: paging stops and no error is shown. Other failures are shown to the
                    // user.
                    if ((message ?: "").contains("found", true)) {
                        viewModel.loadMoreEnabled = false
                    } else {
                        controller.activity?.let { Extensions.showFailureMessage(it, message) }
                    }
                }
            }

            )
        }

    }
}
