package com.valterel.kahunas.client

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.GoalTimerViewBinding
import com.valterel.kahunas.databinding.ListEditModeHeaderViewBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.uiUtils.Section
import com.valterel.kahunas.uiUtils.SectionsAdapter

/**
 * The client home's views: header, check-in buttons, upload progress, goal countdown and the
 * sections list, whose SectionsAdapter is set here before the provider reads it.
 */
class ClientMainPresenter(private val controller: ClientMainFragment) {
    /**
     * Read once; the views below stay null if the binding was null at construction.
     */
    private val binding = controller.binding

    val sectionsRecyclerView: RecyclerView? = binding?.sectionsRecyclerView
    val dailyCheckInButton: View? = binding?.dailyCheckInButton
    val listEditModeHeaderView: ListEditModeHeaderViewBinding? = binding?.listEditModeHeaderView
    val listEditModeCancelBtn: View? = listEditModeHeaderView?.listEditModeCancelBtn
    val listEditModeSaveBtn: View? = listEditModeHeaderView?.listEditModeSaveBtn
    val goalCountDownView: GoalTimerViewBinding? = binding?.clientGoalCountdownView

    var isClientHasGoalCountDown = false

    /** The user of the last refresh; header and sections follow it. */
    var user: KIOUser? = null
        set(value) {
            // The field is set first so that setHeader can fall back to the new user.
            field = value
            setHeader()
            checkSections()
        }

    /** The sections a client's dashboard offers, in their default order. */
    private val clientSections = Section.values().filter { it != Section.QnA && it != Section.InitQnA }

    /** The shown sections in their default order: what edit mode starts from. */
    val defaultSectionsList: ArrayList<Section>
        get() {
            // Recomputed on every read, because visibility follows the current user's notes.
            applySectionsVisibility()
            return ArrayList(clientSections.filter { it.isVisible })
        }

    /** The shown sections in the client's saved order; sections the saved order lacks come last. */
    val customSectionList: ArrayList<Section>
        get() {
            val saved = if (DataManager.shared.hasCustomSectionsList()) DataManager.shared.getSectionsList() else arrayListOf()
            // the saved list also restores saved visibility flags; the user's data decides them
            applySectionsVisibility()
            // Sections clients can't have are dropped and repeats are kept once; e.g. saved [C, A]
            // with sections [A, B, C] gives [C, A, B].
            val ordered = saved.filter { it in clientSections }.distinct() + clientSections.filter { it !in saved }
            return ArrayList(ordered.filter { it.isVisible })
        }

    /**
     * Must stay declared after clientSections, because customSectionList reads it while this
     * property is initialized.
     */
    private val sectionsAdapter = SectionsAdapter(customSectionList) { section ->
        controller.provider?.navigateToSection(section)
    }

    init {
        sectionsRecyclerView?.layoutManager = LinearLayoutManager(controller.requireContext())
        sectionsRecyclerView?.adapter = sectionsAdapter
        // Runs before any user is set, so it uses the signed-in user or the default label.
        setHeader()
    }

    /** Notes, cardio notes and the welcome pack are shown only when the coach has given them. */
    private fun applySectionsVisibility() {
        val current = DataManager.shared.currentUser
        clientSections.forEach { section ->
            section.isVisible = when (section) {
                Section.Notes -> !current?.coach_notes.isNullOrEmpty()
                Section.Cardio -> !current?.cardio_notes.isNullOrEmpty()
                Section.WelcomePack -> !current?.welcome_pack.isNullOrEmpty()
                else -> true
            }
        }
    }

    fun setHeader() {
        // The signed-in user wins over the one from the last refresh.
        val current = DataManager.shared.currentUser ?: user
        binding?.headerView?.profileName?.text =
            current?.fullName?.takeIf { it.isNotEmpty() } ?: controller.getString(R.string.profile)
        current?.profile?.takeIf { it.isNotEmpty() }?.let { url ->
            binding?.headerView?.profileImage?.let {
                Glide.with(controller).load(url).placeholder(R.drawable.ic_avatar).circleCrop().into(it)
            }
        }
        // the weekly check-in needs the form the coach assigned
        binding?.checkInButton?.visibility = if (current?.check_in_form_id.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Shows the sections again for the current user, unless the client is rearranging them. */
    fun checkSections() {
        // Skipped while editing, so a refresh does not overwrite the arrangement in progress.
        if (!sectionsAdapter.isEditMode) sectionsAdapter.setIsEditMode(false, customSectionList)
    }

    /** progress: 0 to 100 of the check-in video being uploaded; the bar hides when it is done. */
    fun setUploadingProgress(progress: Float) {
        binding?.uploadingProgressBar?.let {
            it.progress = progress.toInt()
            // At 100 or above the bar hides.
            it.visibility = if (progress < 100f) View.VISIBLE else View.GONE
        }
    }

    fun updateMessagesBadge(count: Int?) {
        // Null or zero hides the badge.
        binding?.headerView?.messagesBadge?.visibility = if ((count ?: 0) > 0) View.VISIBLE else View.GONE
    }
}
