/*
 * Drives an exercise list screen: it sets up header texts, input listeners, a Name/Tags
 * search-mode spinner and tag suggestions, then loads the first page. Every user action (search
 * button, keyboard search, clear, swipe refresh, scrolling to the bottom) ends in loadData.
 * loadData picks a request type ("", "name" or "tag") and a pagination cursor, and sendApiRequest
 * calls ApiClient.searchExercise. The parsed page is appended to or replaces the list in
 * viewModel.exercises, whose observer hands it to the presenter. State is shared through the view
 * model: two cursors (pagination for unfiltered lists, searchPagination for searches) and the
 * loadMoreEnabled flag. Picked exercises leave the screen through the previous back stack entry's
 * savedStateHandle.
 */
package com.valterel.kahunas.workout.workoutLogHistory.exercises

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.core.widget.NestedScrollView
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.newModels.KIOExercise
import com.valterel.kahunas.supportingFiles.newModels.KIOExercisesNew
import com.valterel.kahunas.supportingFiles.newModels.KIOPaginationNew
import com.valterel.kahunas.supportingFiles.newModels.TagsCouch
import com.google.gson.Gson

/**
 * Binds one fragment and its optional view model; with a null viewModel every flag check fails and
 * requests fall back to default values.
 */
class ExerciseProvider(var controller: ExerciseFragment, var viewModel: ExerciseViewModel?) {



    /**
     * All views are reached through this presenter with safe calls, so a missing view makes the
     * matching step do nothing instead of failing.
     */
    private var presenter: ExercisePresenter? = ExercisePresenter(controller)
    /**
     * The order matters: initTargets registers the list observer and the adapter callbacks before
     * loadData starts the first request, so the first response is already rendered.
     */
    init {
        initTargets()
        initExerciseSearchSpinner()
        initTags()
        loadData()

    }

    /**
     * The header title is written up to three times and the last matching check wins. For example,
     * with both showHeader and requestFromAddExercise true, the final title is add_exercise_camel.
     */
    private fun initTargets() {
        presenter?.headerMainTitle?.text = "Add Exercise"

        if (controller.viewModel?.showHeader == true) {
            presenter?.headerView?.visibility = View.VISIBLE
            presenter?.headerMainTitle?.text =
                controller.context?.resources?.getString(R.string.exercises_lib)
        }

        if (viewModel?.requestFromAddExercise == true){
            presenter?.headerMainTitle?.text =
                controller.context?.resources?.getString(R.string.add_exercise_camel)

        }

        if(viewModel?.addExerciseToList == true){
            presenter?.headerView?.visibility = View.VISIBLE
        }
        // Re-renders the list each time sendApiRequest publishes a new value; the observer is tied
        // to the fragment's view lifecycle.
        viewModel?.exercises?.observe(controller.viewLifecycleOwner, { list ->
            presenter?.updateList(list as ArrayList<KIOExercise>)
        })

        // The search cursor is reset before searching, so a new query starts at page 1 (a null
        // cursor makes sendApiRequest request page 1).
        presenter?.serchButton?.setOnClickListener(View.OnClickListener {
            resetPages()
            search(presenter?.searchTextField?.text.toString())
        })

        presenter?.headerBackBtn?.setOnClickListener(View.OnClickListener {

            // navigateUp reports whether the top controller could pop; on false the whole activity
            // is finished. If the context, activity or controller is null, the click does nothing.
            controller.context?.getActivity()?.let { activity -> activity.topNavController()?.let { navController ->  navController.navigateUp()?.let { isHandled ->
                if(isHandled) {
                    // Handled by the NavController (no further action needed)
                } else {
                    // Fallback if the NavController couldn't handle it
                    controller.activity?.finish()
                }
            } } }
        })


        // Only the keyboard's search action is consumed (true); other actions return false so the
        // system handles them.
        presenter?.searchTextField?.setOnEditorActionListener(OnEditorActionListener { textView: TextView?,
                                                                                       actionId: Int,
                                                                                       keyEvent: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                resetPages()
                search(presenter?.searchTextField?.text.toString())
                return@OnEditorActionListener true
            }
            false
        })

        // The flag and the JSON list are written to the previous destination's saved state before
        // navigateUp so it can read them on return. With nothing selected, the screen just closes
        // without a result.
        presenter?.addExercisesButton?.setOnClickListener(View.OnClickListener {
            if (multiSelectList.size>0){
                controller.findNavController().previousBackStackEntry?.savedStateHandle?.set("addMultipleExercises",true)


                controller.findNavController().previousBackStackEntry?.savedStateHandle?.set("RESULT_FROM_ADD_EXERCISE", Gson().toJson(multiSelectList))
            }
            controller.findNavController().navigateUp()
        })

        // In Tags mode the tokenizer leaves a trailing separator: "legs, chest, " is trimmed to
        // "legs, chest," and then "legs, chest" is sent. Any mode value other than 0 or 1 still
        // consumes the action but sends no search.
        presenter?.autoCompleteTextview?.setOnEditorActionListener(OnEditorActionListener { textView: TextView?, actionId: Int, keyEvent: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                resetPages()

                when (viewModel?.coachPreferredSearchType) {
                    0 -> { search(presenter?.searchTextField?.text.toString())
                    }
                    1 -> {
                        search(presenter?.autoCompleteTextview?.text?.toString()?.trim()?.removeSuffix(",") ?: "")
                    }
                }

                return@OnEditorActionListener true
            }
            false
        })

        // Resets both cursors and re-enables paging, then calls loadData with no text, which
        // requests the unfiltered first page.
        presenter?.clearButton?.setOnClickListener(View.OnClickListener {
            viewModel?.loadMoreEnabled = true
            viewModel?.pagination = null
            viewModel?.searchPagination = null
            presenter?.searchTextField?.setText("")
            presenter?.autoCompleteTextview?.setText("")

            loadData()
        })

        // Both text watchers only toggle the clear button, so it tracks whichever field the user
        // is typing in.
        presenter?.searchTextField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                showClearButton(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        presenter?.autoCompleteTextview?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                showClearButton(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
        setupRecycler()
    }

    /**
     * Keeps the unfiltered cursor (pagination) and resets only the search cursor, so the next
     * search restarts at page 1.
     */
    private fun resetPages() {
        viewModel?.loadMoreEnabled = true
        viewModel?.searchPagination = null
    }

    /**
     * Holds the exercises picked through the adapter's add/remove callbacks; the add button is
     * shown while it holds at least one entry.
     */
    private val multiSelectList = ArrayList<KIOExercise>()


    fun setupRecycler(){
        // Assumes the recycler already holds an ExerciseAdapterNew; the cast throws if no adapter
        // or another adapter type is set.
        val adapter: ExerciseAdapterNew = presenter?.itemsRecycler?.adapter as ExerciseAdapterNew

        adapter.setOnItemAddToList { kioExercise, position ->
            multiSelectList.add(kioExercise)
            (presenter?.itemsRecycler?.adapter as ExerciseAdapterNew).notifyItemChanged(position)
            if(multiSelectList.size>0){
                presenter?.addExercisesButton?.visibility = View.VISIBLE
            }
        }


        adapter.setOnItemRemoveList { kioExercise, position ->
            multiSelectList.remove(kioExercise)
            (presenter?.itemsRecycler?.adapter as ExerciseAdapterNew).notifyItemChanged(position)
            if(multiSelectList.size<=0){
                presenter?.addExercisesButton?.visibility = View.GONE
            }
        }


        // Clicks are handled only when disbaleItemClick is exactly false (null also blocks them).
        // The branches, in order of priority, are: return a single exercise, return a swap bundle,
        // or open the details screen.
        adapter.setOnItemClick { exercise, position ->
            if(viewModel?.disbaleItemClick == false) {
                if (viewModel?.addExerciseToList == true) {
                    // A single pick sets addMultipleExercises to false so the previous screen
                    // reads RESULT_FROM_ADD_EXERCISE as one object, not as a list.
                    controller.findNavController().previousBackStackEntry?.savedStateHandle?.set("RESULT_FROM_ADD_EXERCISE", Gson().toJson(exercise))
                    controller.findNavController().previousBackStackEntry?.savedStateHandle?.set("addMultipleExercises", false)
                    controller.findNavController().previousBackStackEntry?.savedStateHandle?.set("addExerciseSection", viewModel?.addExerciseSection)


                    controller.findNavController().navigateUp()
                } else if (viewModel?.swapExercise == true) {
                    val bundle = Bundle()

                    bundle.putString("RESULT_FROM_SWAP_EXERCISE", Gson().toJson(exercise))
                    // The three positions default to -1 when the view model does not provide them.
                    bundle.putInt("maintype", viewModel?.swapMainType ?: -1)
                    bundle.putInt("mainposition", viewModel?.swapMainPosition ?: -1)
                    bundle.putInt("internalposition", viewModel?.swapInternalPosition ?: -1)

                    controller.findNavController().previousBackStackEntry?.savedStateHandle?.set("swapbundle", bundle)
                    controller.findNavController().navigateUp()
                } else {
                    println("PRESSED_POSITION $position || $exercise")
                    val bundle = Bundle()
                    bundle.putSerializable("exercise", Gson().toJson(exercise))
                    bundle.putSerializable("user", Gson().toJson(viewModel?.currentUser))
                    controller.context?.getActivity()?.let { activity -> activity.topNavController()?.let { navController -> navController.navigateTo(R.id.action_workoutCalendarFragment_to_exerciseDetailsNewFragment, bundle) } }
                }
            }
        }

        // A pull-to-refresh clears every cursor. The search mode decides the field only on the
        // add-exercise path; otherwise the plain search field is always used.
        presenter?.swipeRefreshLayout?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            viewModel?.loadMoreEnabled = true
            viewModel?.pagination = null
            viewModel?.searchPagination = null
            if(viewModel?.requestFromAddExercise == true){
                if(viewModel?.coachPreferredSearchType == 0) {
                    search(presenter?.searchTextField?.text.toString())
                }else if(viewModel?.coachPreferredSearchType == 1) {
                    search(presenter?.autoCompleteTextview?.text.toString())
                }
            }else{
                search(presenter?.searchTextField?.text.toString())
            }
        })
        // Treats the view as "at the bottom" only on exact equality: with content 3000 px tall and
        // a 1200 px viewport, the check fires at scrollY 1800.
        presenter?.scrollView?.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                // on scroll change we are checking when users scroll as bottom.
                if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight) {


                    // Turned off by sendApiRequest when a page has no next_page (or a "found"
                    // failure arrives), so further bottom scrolls send nothing until a reset.
                    if(viewModel?.loadMoreEnabled == true){


                        presenter?.swipeRefreshLayout?.isRefreshing = true

                        if(viewModel?.requestFromAddExercise == true){
                            if(viewModel?.coachPreferredSearchType == 1) {
                                search(presenter?.autoCompleteTextview?.text.toString())
                            }else if(viewModel?.coachPreferredSearchType == 0) {
                                search(presenter?.searchTextField?.text.toString())
                            }
                        }else{
                            search(presenter?.searchTextField?.text.toString())
                        }

                    }
                }
            })
    }

    /**
     * A null or empty search means "unfiltered list" on the plain paths. Otherwise the text
     * chooses between a name search and a tag search.
     */
    fun loadData(search: String? = null) {
        println("START_SERCH")

        presenter?.swipeRefreshLayout?.isRefreshing = true

        // On the add-exercise path, mode 1 always sends a "tag" request, even with null or empty
        // text.
        if(viewModel?.requestFromAddExercise == true){

            if(viewModel?.coachPreferredSearchType == 0) {
                if (search.isNullOrEmpty()) {
                    viewModel?.searchPagination = null
                    sendApiRequest("", null, viewModel?.pagination)
                } else {
                    sendApiRequest("name", search, viewModel?.searchPagination)
                }
            }else if(viewModel?.coachPreferredSearchType == 1) {
                var type = "tag"
                sendApiRequest(type, search, viewModel?.searchPagination)
            }
        }else{
            // Joins the stored tags: one tag has no separator, while several each get a trailing
            // comma, e.g. ["arms","legs"] becomes "arms,legs,". Any non-null search text replaces
            // the joined tags completely.
            if(viewModel?.searchByTags == true){

                val query: StringBuilder = StringBuilder()
                if(viewModel?.tagsList?.size == 1){
                    query.append(viewModel?.tagsList?.get(0))
                } else if ((viewModel?.tagsList?.size ?: 0) > 1) {
                    viewModel?.tagsList?.forEach { tag: String ->
                        query.append(tag)
                        query.append(",")
                    }
                }
                if (search != null) {
                    query.clear()
                    query.append(search)
                }
                // An empty text hides the fragment; otherwise the request carries the text.
                if (query.isNotEmpty()){
                    sendApiRequest("tag", query.toString(), viewModel?.searchPagination)
                }else{
                    controller.visibilityCallback?.hideFragment()
                }



            }else{
                // Empty text also drops the search cursor, so a later search starts again from
                // page 1.
                if (search.isNullOrEmpty()) {
                    viewModel?.searchPagination = null
                    sendApiRequest("", null, viewModel?.pagination)
                } else {


                    // A comma marks a tag list: "arms,legs" is sent as "tag" and "bench press" as
                    // "name".
                    var type = if (search.contains(","))
                        "tag"
                    else
                        "name"

                    sendApiRequest(type, search, viewModel?.searchPagination)
                }
            }


        }
    }

    /**
     * Requests the cursor's next_page (page 1 when the cursor is null), along with
     * swapExerciseUUID or an empty string.
     */
    private fun sendApiRequest(type: String, searchText: String?, pagination: KIOPaginationNew?) {
        ApiClient.searchExercise(viewModel?.swapExerciseUUID ?:"",pagination?.next_page ?: 1,type, searchText, object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                if(viewModel?.searchByTags == true){
                    controller.visibilityCallback?.showFragment()
                }
                println("EXERCISE_LISR ${response}")

                // A parse failure yields null. Then the cursor is set to null, paging is turned
                // off (no next_page), the spinner stops and the existing list stays unchanged.
                val kioExercises = try {
                    Gson().fromJson(response?.data, KIOExercisesNew::class.java)
                }catch (ex: java.lang.Exception){
                    println("FORMAT_CAPUT ${ex}")
                    null
                }



                val exercises = ArrayList<Any>()

                // The cursor updated here depends on whether searchText is empty, matching how
                // loadData passes null text for unfiltered requests.
                if (searchText.isNullOrEmpty()) {



                    viewModel?.pagination = kioExercises?.pagination

                    // Later pages are appended: with 20 items shown and current_page 2 returning
                    // 20 more, 40 are published. Page 1, or a missing cursor, replaces the list.
                    if ((viewModel?.pagination?.current_page ?: 1) > 1) {
                        exercises.addAll(viewModel?.exercises?.value ?: ArrayList())
                    }
                } else {

                    viewModel?.searchPagination = kioExercises?.pagination

                    if ((viewModel?.searchPagination?.current_page ?: 1) > 1) {
                        exercises.addAll(viewModel?.exercises?.value ?: ArrayList())
                    }
                }

                // A missing next_page is the end-of-list signal used to stop infinite scroll.
                if (kioExercises?.pagination?.next_page == null) {
                    viewModel?.loadMoreEnabled = false
                }


                presenter?.swipeRefreshLayout?.isRefreshing = false

                // The list is published only when the response holds an exercises array; otherwise
                // the previous value stays.
                kioExercises?.exercises?.let {
                    exercises.addAll(it)
                    viewModel?.exercises?.value = exercises
                    println("FORMATER_ARRAY_OF_EXERCISES ${viewModel?.exercises?.value}")
                }


            }

            // Every failure stops the refresh spinner before the outcome is decided.
            override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                presenter?.swipeRefreshLayout?.isRefreshing = false


                if(viewModel?.searchByTags == true){
                        // In tag mode an empty query hides the fragment. A null or non-empty query
                        // shows "Nothing found" instead.
                        if (searchText != null && searchText.isEmpty()) {
                            controller.visibilityCallback?.hideFragment()
                        }else{
                            controller.activity?.let {
                                it.showFailureMessage("Nothing found")
                            }
                        }


                    }else{
                    // A message containing "found" (any case) is treated as no more results rather
                    // than an error. The list is cleared only when it happens on the first page of
                    // the request's own cursor.
                    if (message?.contains("found", true) == true) {
                        viewModel?.loadMoreEnabled = false
                        if ((pagination?.current_page ?: 1) <= 1) {
                            viewModel?.exercises?.value = ArrayList()
                        }
                    } else {
                        controller.activity?.let {
                            it.showFailureMessage(message)
                        }
                    }
                }



            }
        })


    }


    /**
     * Cursors are not reset here, so the caller decides whether this continues paging or starts
     * over.
     */
    fun search(text: String) {
        loadData(text)
    }

    /**
     * Resets everything and always uses the plain search field, whatever the spinner mode.
     */
    fun refreshData() {
        viewModel?.loadMoreEnabled = true
        viewModel?.pagination = null
        viewModel?.searchPagination = null
        search(presenter?.searchTextField?.text.toString())
    }


    /**
     * Spinner index equals coachPreferredSearchType: 0 is "Name" (the plain field) and 1 is "Tags"
     * (the comma-separated autocomplete). Only the field for the chosen mode stays visible.
     */
    private fun initExerciseSearchSpinner() {
        val list: ArrayList<String> = ArrayList<String>()
        list.add("Name")
        list.add("Tags")
        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
            controller.requireContext(),
            R.layout.item_spinner_exercise_coach,
            list
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        presenter?.exerciseSearchSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                viewModel?.coachPreferredSearchType = position
                when (viewModel?.coachPreferredSearchType) {
                    1 -> {
                        presenter?.autoCompleteTextview?.visibility = View.VISIBLE
                        presenter?.searchTextField?.visibility = View.GONE
                    }
                    0 -> {
                        presenter?.autoCompleteTextview?.visibility = View.GONE
                        presenter?.searchTextField?.visibility = View.VISIBLE
                    }
                }



            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
        presenter?.exerciseSearchSpinner?.setAdapter(adapter)
        presenter?.showSpinner()

    }
    /**
     * Registers the observer before fetching, so the fetched tags are fed straight into the
     * autocomplete; the fetch result message is ignored.
     */
    private fun initTags(){
        viewModel?.tagsCouch?.observe(controller.viewLifecycleOwner, { tagsCouch ->
            tagsCouch?.tags?.let { setUpTags(it) }
        })
        getTags(callback = { })
    }

    /**
     * With null tags the adapter is null, but the comma tokenizer is still set so typed tags keep
     * splitting on commas.
     */
    private fun setUpTags(tags: List<String?>?){


        val adapter = tags?.let {
            ArrayAdapter(
                controller.requireContext(),
                android.R.layout.simple_dropdown_item_1line, it)
        }

        presenter?.autoCompleteTextview?.setAdapter(adapter)
        presenter?.autoCompleteTextview?.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
    }

    /**
     * Page and page size come from the last stored TagsCouch, defaulting to 1 and 12. On success
     * the callback gets null; on failure it gets the error message.
     */
    fun getTags(search: String? = null,callback: (String?) -> Unit) {
        ApiClient.getTags(
            viewModel?.tagsCouch?.value?.pagination?.current_page ?: 1,
            viewModel?.tagsCouch?.value?.pagination?.per_page ?: 12,
            search,
            object : ApiHelper.ApiRequestCallback {
                override fun onResponse(response: ApiResponse?) {
                    println("TAGS ${response?.data.toString()}")
                    val body = response?.data.toString()
                    // An empty JSON array is stored as an empty TagsCouch instead of being parsed
                    // into the object type.
                    if (body != "[]") {
                        viewModel?.tagsCouch?.value = Gson().fromJson(response?.data, TagsCouch::class.java)
                    } else {
                        viewModel?.tagsCouch?.value = TagsCouch()
                    }

                    callback(null)
                }
                override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
                    callback(message)
                }
            })
    }

    /**
     * Shows the clear button only while the field holds at least one character.
     */
    private fun showClearButton(currentText: String?) {
        if (!currentText.isNullOrEmpty()) {
            presenter?.clearButton?.visibility = View.VISIBLE
        } else {
            presenter?.clearButton?.visibility = View.GONE
        }
    }


}
