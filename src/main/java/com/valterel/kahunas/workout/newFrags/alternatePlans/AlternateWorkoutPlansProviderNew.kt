/*
 * Drives a screen listing the workout programs assigned to one user, connecting a presenter's
 * views to network calls and navigation. Construction builds the presenter, wires the back and add
 * buttons, attaches an initially empty adapter and then fetches the assigned programs, whose list
 * is stored in the shared user object and the view model before the adapter redraws. Tapping a
 * program records it and hands it back to the previous screen through saved state. For coach
 * users, swipe actions on a row lead into an edit flow that first asks the server whether the
 * program should be copied or changed for every client holding it.
 */
package com.valterel.kahunas.workout.newFrags.alternatePlans

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.AlternateWorkoutPlansSingleItemNewBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.getActivity
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.showAlert
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiClient.toRequestBody
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.valterel.kahunas.supportingFiles.newModels.AssignedProgram
import com.valterel.kahunas.supportingFiles.newModels.KIOAssignedProgram
import com.valterel.kahunas.supportingFiles.newModels.ReconfirmEditProgram
import com.valterel.kahunas.supportingFiles.newModels.ReplicateWorkoutProgram
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.uiUtils.SwipeHelper
import com.google.gson.Gson
import okhttp3.RequestBody

/**
 * The view model is nullable and every use of it is null-safe, so without one no request is sent
 * and the add-limit check counts zero plans.
 */
class AlternateWorkoutPlansProviderNew(var controller: AlternateWorkoutPlansFragmentNew, var viewmodel: AlternateWorkoutPlansViewModelNew?) {

    internal var presenter: AlternateWorkoutPlansPresenterNew? = null

    /**
     * Order matters: the presenter must exist before the setup calls reach its views, and the
     * adapter must be attached before loadData, whose response handler casts the recycler's
     * adapter to update it.
     */
    init {
        presenter = AlternateWorkoutPlansPresenterNew(controller)

        initTargets()
        initRecyclerView()
        loadData()
    }

    private fun initTargets() {
        // Forwards to the hosting activity's back handling; nothing happens once the fragment has
        // no context.
        presenter?.backButton?.setOnClickListener {
            var activity = controller.context?.getActivity()
            activity?.onBackPressed()
        }
        presenter?.addButton?.setOnClickListener {
            checkLimitOrNavigate()
        }
    }

    private fun loadData() {
        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // Gson parses the response's data into a KIOAssignedProgram; when data or
                // assigned_program is null the run branch below is taken instead of updating the
                // list.
                val program = Gson().fromJson(response?.data, KIOAssignedProgram::class.java)
                program?.assigned_program?.let {
                    // The shared user copy and the view model both end up holding this same list.
                    KIOUser.workout_plans_New = it
                    viewmodel?.plansListNew = it
                    (presenter?.recyclerView?.adapter as AlternateWorkoutPlansAdapter).updateList(viewmodel?.plansListNew)
                } ?: run {
                    showAssignPlanText()
                }
            }

            override fun onFailure(
                code: Int?,
                message: String?,
                response: ApiResponse?
            ) {
                controller.activity?.let {
                    // The failure message is shown only while the fragment is attached to an
                    // activity.
                    it.showFailureMessage(
                        message
                    )
                }
            }
        }
        // The request goes out only when the view model holds a user uuid; otherwise the list
        // keeps the null it started with and shows zero rows.
        viewmodel?.currentUser?.uuid?.let {
            ApiClient.getAssignedProgram(it,callback)
        }
    }

    private fun checkLimitOrNavigate() {
        // A null list counts as 0, so with 4 plans the add button opens the plans list and with 5
        // or more it shows the limit dialog.
        if ((viewmodel?.plansListNew?.size?:0)  >= 5) {
            showMaxLimitDialog()
        } else{
            navigateToPlansListFragment(Section.WorkoutPlans)
        }
    }

    private fun showMaxLimitDialog() {
        controller.context?.getActivity()?.showAlert("Reached Maximum Count", "You can assign maximum 5 program", "Ok", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
    }

    /**
     * The user is sent as a JSON string under "assignToUser"; putSerializable accepts it because
     * String is Serializable.
     */
    private fun navigateToPlansListFragment(section: Section) {
        val bundle = Bundle()
        bundle.putSerializable("plansSection", section)
        val userJson = Gson().toJson(viewmodel?.currentUser)
        bundle.putSerializable("assignToUser", userJson)

        val navController = controller.context?.getActivity()?.topNavController()
        navController?.navigateTo(
            R.id.action_alternateWorkoutPlansFragmentNew_to_plansListFragmentNew,
            bundle
        )
    }

    private fun initRecyclerView() {
        presenter?.recyclerView?.apply {
            layoutManager = LinearLayoutManager(controller.context, LinearLayoutManager.VERTICAL, false)
            // Starts with a null list, so getItemCount is 0 until loadData's response calls
            // updateList.
            val workoutPlansAdapter = AlternateWorkoutPlansAdapter( null, object : WorkoutPlanCallback {
                override fun onWorkoutPlanSelected(plan: AssignedProgram) {
                    // The title, plan uuid and the shown user's uuid are saved before openPlan
                    // pops this screen.
                    DataManager.shared.saveSelectedWorkoutPlan(plan.title, plan.uuid, viewmodel?.currentUser?.uuid)
                    openPlan(plan.uuid, Section.WorkoutPlans)
                }
            })
            adapter = workoutPlansAdapter
        }
        // The coach check reads the shared DataManager user rather than the view model's user, and
        // swiping is attached only when it is true and a context exists.
        if (DataManager.shared.currentUser?.isCoach == true) {
            controller.context?.let { context -> presenter?.recyclerView?.let { setupSwipeHelper(it, context) } }
        }
    }

    private fun setupSwipeHelper(recyclerView: RecyclerView , context: Context){
        // The touch callback receives this provider, through which the internal deleteButton and
        // editButton are reachable.
        val planTouchCallback = PlanItemTouchCallback(recyclerView, this, context)
        val itemTouchHelper = ItemTouchHelper(planTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }


    /**
     * Builds a text-less, transparent underlay button with a trash icon; its click handling lives
     * in DeletePlanClickListener, which gets the row position and this provider. requireContext
     * throws if the fragment is not attached.
     */
    internal fun deleteButton(pos: Int, context: Context) : SwipeHelper.UnderlayButton{
        return SwipeHelper.UnderlayButton(
            context,
            "",
            14.0f,
            R.color.transparent,
            DeletePlanClickListener(context, this, pos),
            AppCompatResources.getDrawable(controller.requireContext(),R.drawable.ic_trash_new_16)
        )
    }

     internal fun editButton(pos: Int, context: Context) : SwipeHelper.UnderlayButton{

        return SwipeHelper.UnderlayButton(
            context,
            "",
            14.0f,
            R.color.transparent,
            object : SwipeHelper.UnderlayButtonClickListener {
                override fun onClick() {
                    // pos indexes the view model's list; it lines up with the adapter rows because
                    // loadData hands the adapter that same list reference.
                    viewmodel?.plansListNew?.get(pos)?.uuid?.let {
                        reconfirmWorkoutProgram(it)
                    }
                }
            },
            AppCompatResources.getDrawable(controller.requireContext(),R.drawable.new_ic_edit),
                true
        )
    }

    /**
     * Asks the server how an edit of this plan should proceed, then opens one of three paths: copy
     * then edit, edit in place after confirming, or edit directly.
     */
    private fun reconfirmWorkoutProgram(planUUID: String?){
        val callback = object : ApiHelper.ApiRequestCallback {
            override fun onResponse(response: ApiResponse?) {
                // An empty data body parses to null, which matches neither flag and does nothing.
                var apiResponse = Gson().fromJson(response?.data, ReconfirmEditProgram::class.java)
                // Flag 1: "Yes" copies the program through replicateWorkoutProgram and edits the
                // copy, while "No" only dismisses. Any flag other than 0 or 1 does nothing.
                if(apiResponse?.child_coach_editing_others_plan == 1){
                    controller.context?.getActivity()?.let {
                        it.showAlert(
                            "Are you sure?",
                            "You are about to modify this workout. The updated version will be saved to your profile, allowing you to use it for other clients in the future",
                            "Yes",
                            DialogInterface.OnClickListener { _, _ ->
                                replicateWorkoutProgram(planUUID)
                            },
                            null,
                            null,
                            "No",
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                            }
                        )
                    }
                }else if(apiResponse?.child_coach_editing_others_plan == 0){
                    // Flag 0 with assigned_to above 0, for example 3: "Yes" edits the original so
                    // every holder gets the change, while "No" copies it first. With assigned_to 0
                    // or null the editor opens directly on the original.
                    if ((apiResponse.assigned_to?:0) > 0
                      ) {
                        controller.context?.getActivity()?.let {
                            it.showAlert(
                                "Are you sure?",
                                "Do you want to apply these changes to all clients who currently have this program?",
                                "Yes",
                                DialogInterface.OnClickListener { _, _ ->
                                    navigateToEditPlan(planUUID?:"", Section.WorkoutPlans, R.id.action_alternateWorkoutPlansFragmentNew_to_editDetailedPlanNewFragment)
                                },
                                null,
                                null,
                                "No",
                                DialogInterface.OnClickListener { _, _ ->
                                    replicateWorkoutProgram(planUUID)
                                }
                            )
                        }
                    }else{
                        navigateToEditPlan(planUUID?:"", Section.WorkoutPlans, R.id.action_alternateWorkoutPlansFragmentNew_to_editDetailedPlanNewFragment)
                    }

                }
            }

            override fun onFailure(
                code: Int?,
                message: String?,
                response: ApiResponse?
            ) {
                controller.context?.getActivity()?.let { it.showFailureMessage(message) }
            }

        }
        // The user uuid is sent only when non-empty; an empty or missing one is passed as null.
        if (viewmodel?.currentUser?.uuid?.isNotEmpty() == true) {
            ApiClient.reconfirmEditWorkoutProgram(planUUID, viewmodel?.currentUser?.uuid, callback)
        }else{
            ApiClient.reconfirmEditWorkoutProgram(planUUID, null, callback)
        }
    }

    /**
     * On success the editor opens on the plan_uuid the server returns for the copy, not on the
     * uuid that was sent.
     */
    private fun replicateWorkoutProgram(planUUID: String?) {
        val callback = object : ApiHelper.ApiRequestCallback {
             override fun onResponse(response: ApiResponse?) {
                 var apiResponse = Gson().fromJson(response?.data, ReplicateWorkoutProgram::class.java)
                 // A missing plan_uuid or data body opens the editor with an empty uuid.
                 navigateToEditPlan(apiResponse?.plan_uuid?:"", Section.WorkoutPlans, R.id.action_alternateWorkoutPlansFragmentNew_to_editDetailedPlanNewFragment)
             }
             override fun onFailure(
                 code: Int?,
                 message: String?,
                 response: ApiResponse?
             ) {
                 controller.context?.getActivity()?.let { it.showFailureMessage(message) }
             }
         }


        // The parameters are RequestBody parts: plan_uuid is always added, and user_id only when
        // the current user has a non-empty uuid.
        var params: HashMap<String, RequestBody?> = hashMapOf()

        params["plan_uuid"] = planUUID.toRequestBody()

        if (viewmodel?.currentUser?.uuid?.isNotEmpty() == true) {
            params["user_id"] = viewmodel?.currentUser?.uuid.toRequestBody()
        }
        ApiClient.replicateWorkoutProgram(params, callback)
    }

    /**
     * The plan uuid and user JSON are stored as plain strings, and the two boolean flags are fixed
     * for every call from this screen.
     */
    private fun navigateToEditPlan(planUUID: String, type: Section, fragmentId: Int) {
        var bundle = Bundle()
        bundle.putSerializable("type", type)
        bundle.putString("planuuid", planUUID)
        val userJson = Gson().toJson(viewmodel?.currentUser)
        bundle.putString("user",userJson)
        bundle.putBoolean("forClient", false)
        bundle.putBoolean("getPlan", true)

        var navController = controller.context?.getActivity()?.topNavController()
        navController?.navigateTo(fragmentId, bundle)
    }

    private fun openPlan(planUUID: String?, type: Section) {
        var bundle = Bundle()
        // Unlike navigateToEditPlan, the section goes under "plansSection" here.
        bundle.putSerializable("plansSection", type)
        bundle.putString("planuuid", planUUID)
        val userJson = Gson().toJson(viewmodel?.currentUser)
        bundle.putSerializable("user", userJson)
        // The id is persisted only for a non-blank uuid; a blank one still travels back in the
        // bundle.
        if(planUUID != null && !planUUID.isBlank()){
            DataManager.shared.saveString(planUUID, "selectedWorkoutPlanID")
        }


        // Hand the selection back to the previous screen, then return to it
        var navController = controller.context?.getActivity()?.topNavController()
        // With no previous back stack entry the bundle is never delivered, but the pop still
        // happens.
        var prevBackstackEntry = navController?.previousBackStackEntry
        var savedStateHandle = prevBackstackEntry?.savedStateHandle
        savedStateHandle?.set("backstackbundle",bundle)

        navController?.popBackStack()
    }

    internal fun showAssignPlanText() {
    }

    /**
     * A null list renders no rows; updateList is the only way the list changes after construction.
     */
    class AlternateWorkoutPlansAdapter(
        private var list: ArrayList<AssignedProgram>?,
        private val callback: WorkoutPlanCallback?,
    ) : RecyclerView.Adapter<AlternateWorkoutPlansAdapter.AlternateWorkoutPlansViewHolder>() {

        class AlternateWorkoutPlansViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val binding =
                AlternateWorkoutPlansSingleItemNewBinding.bind(itemView)
        }

        /**
         * Replaces the reference rather than copying items and redraws every row, which also
         * resets which row hides its separator.
         */
        fun updateList(newList: ArrayList<AssignedProgram>?) {
            this.list = newList
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): AlternateWorkoutPlansViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.alternate_workout_plans_single_item_new,
                    parent,
                    false
                )
            return AlternateWorkoutPlansViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        override fun onBindViewHolder(holder: AlternateWorkoutPlansViewHolder, position: Int) {
            // The progress bar takes the theme's accent color only when one is available;
            // otherwise its default tint stays.
            KIOThemeManager.shared.accentColor()?.let { holder.binding.alternateWorkoutPlanProgressBar.indeterminateTintList = ColorStateList.valueOf(it) }
            holder.binding.alternateWorkoutPlanSingleTitle.text = list?.get(position)?.title
            // The item is read at click time from the current list at this position, so a list
            // swapped by updateList is what the callback receives.
            holder.binding.alternateWorkoutPlanSingleTitle.setOnClickListener {
                list?.get(position)?.let {
                    callback?.onWorkoutPlanSelected(it)
                }
            }
            // INVISIBLE rather than GONE keeps the bar's space, so rows keep the same layout
            // whether or not showProgress is set.
            if (list?.get(position)?.showProgress == true) holder.binding.alternateWorkoutPlanProgressBar.visibility =
                View.VISIBLE
            else holder.binding.alternateWorkoutPlanProgressBar.visibility = View.INVISIBLE
            // Only the last row hides its bottom separator; with 3 items, position 2 hides it and
            // positions 0 and 1 show it.
            if (position == itemCount - 1) holder.binding.bottomSeparator.visibility = View.INVISIBLE
            else holder.binding.bottomSeparator.visibility = View.VISIBLE
        }
    }

    /**
     * Implemented in initRecyclerView, where a selection saves the plan and returns it to the
     * previous screen.
     */
    interface WorkoutPlanCallback {
        fun onWorkoutPlanSelected(plan : AssignedProgram)
    }


}
