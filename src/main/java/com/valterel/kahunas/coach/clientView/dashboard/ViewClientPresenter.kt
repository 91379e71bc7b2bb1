package com.valterel.kahunas.coach.clientView.dashboard

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.GoalTimerViewBinding
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.showFailureMessage
import com.valterel.kahunas.supportingFiles.KIOSceneDelegate
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.uiUtils.Section

/**
 * The views of one client's dashboard: the client's name, the chat button, the goal countdown,
 * "View as client", and a row for each section ViewClientFragment.navigateToSection opens.
 */
class ViewClientPresenter(private val controller: ViewClientFragment) {

    var isClientHasGoalCountDown = false
    val goalCountDownView: GoalTimerViewBinding? get() = controller.binding?.goalCountDownView

    /** The sections navigateToSection opens, in the order the client's own home lists them. */
    private val sections = Section.values().filter { it != Section.QnA && it != Section.WelcomePack }

    private var user: KIOUser? = null

    init {
        controller.binding?.let { binding ->
            binding.headerView.backButton.setOnClickListener { controller.activity?.onBackPressedDispatcher?.onBackPressed() }
            binding.chatButton.setOnClickListener { user?.let { controller.provider?.navigateToMessageList(it) } }
            binding.viewAsClientButton.setOnClickListener { viewAsClient() }
            val inflater = LayoutInflater.from(binding.root.context)
            for (section in sections) {
                val row = inflater.inflate(R.layout.item_coach_list_row, binding.sectionsContainer, false) as TextView
                row.text = section.title
                row.setOnClickListener { controller.navigateToSection(section) }
                binding.sectionsContainer.addView(row)
            }
        }
    }

    fun setUser(user: KIOUser?) {
        this.user = user
        controller.binding?.headerView?.titleTextView?.text = user?.fullName
    }

    fun showLoadingContainer() {
        controller.binding?.loadingContainer?.visibility = View.VISIBLE
    }

    fun hideLoadingContainer() {
        controller.binding?.loadingContainer?.visibility = View.GONE
    }

    fun getChatBtn(): View? = controller.binding?.chatButton

    /**
     * Takes the client's token (DataManager.startViewAsClient) and opens the client's app over
     * this screen; its back button ends view-as-client and returns here.
     */
    private fun viewAsClient() {
        val client = user ?: return
        controller.binding?.viewAsClientButton?.isEnabled = false
        DataManager.shared.startViewAsClient(client) { error ->
            controller.binding?.viewAsClientButton?.isEnabled = true
            val activity = controller.activity ?: return@startViewAsClient
            if (error == null) {
                activity.startActivity(Intent().setClassName(activity, KIOSceneDelegate.CLIENT_HOME_PATH))
            } else {
                activity.showFailureMessage(error)
            }
        }
    }
}
