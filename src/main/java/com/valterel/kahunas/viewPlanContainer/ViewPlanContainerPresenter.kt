/*
 * Fills the plan container's views from a plan passed as Any?, choosing fields by checking its
 * type against the KIOPlan classes. A plan of any other type gets a null title, no text and no
 * rows, and its document and video buttons are hidden. The view references are read once from the
 * controller's binding at construction, and any of them may be null. setPlan sets the buttons, the
 * text and its line limit, then showRows rebuilds the rows below the container's first child.
 */
package com.valterel.kahunas.viewPlanContainer

import android.view.View
import android.widget.TextView
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIODietPlan
import com.valterel.kahunas.supportingFiles.model.KIOPlan
import com.valterel.kahunas.supportingFiles.model.KIOSupplementPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlan
import com.valterel.kahunas.supportingFiles.model.KIOWorkoutPlanType
import com.valterel.kahunas.uiUtils.Section

/**
 * The views of the plan container: the plan's title, its text (a simple workout plan's whole text,
 * else a preview that opens in full), its rows, and the document, video, logbook, shopping list
 * and menu buttons that fit the plan.
 */
class ViewPlanContainerPresenter(val controller: ViewPlanContainerFragment) {
    private val binding = controller.binding
    val menuButton: View? = binding?.menuButton
    val docButton: View? = binding?.docButton
    val videoButton: View? = binding?.videoButton
    val logbookButton: View? = binding?.logbookButton
    val shoppingListButton: View? = binding?.shoppingListButton
    val contentText: TextView? = binding?.contentText

    init {
        // Tints only the buttons that are TextViews, and only when the theme gives an accent
        // colour.
        KIOThemeManager.shared.accentColor()?.let { color ->
            listOf(docButton, videoButton, logbookButton, shoppingListButton).forEach { (it as? TextView)?.setTextColor(color) }
        }
    }

    fun setPlan(plan: Any?, type: Section) {
        binding?.headerView?.titleTextView?.text = (plan as? KIOPlan)?.title
        docButton.showIf(!(plan as? KIOPlan)?.docAttached.isNullOrEmpty())
        videoButton.showIf(!(plan as? KIOWorkoutPlan)?.introduction_video.isNullOrEmpty())
        logbookButton.showIf(type == Section.WorkoutPlans)
        shoppingListButton.showIf(type == Section.DietPlans && !(plan as? KIODietPlan)?.diet_days.isNullOrEmpty())

        // A workout plan shows its simple text when that is non-empty, else its introduction; e.g.
        // workout_plans_simple set to "" falls back to introduction_text.
        val text = when (plan) {
            is KIOWorkoutPlan -> plan.workout_plans_simple?.takeIf { it.isNotEmpty() } ?: plan.introduction_text
            is KIOSupplementPlan -> plan.additional_notes
            else -> null
        }
        contentText?.text = text
        contentText.showIf(!text.isNullOrEmpty())
        contentText?.maxLines = if ((plan as? KIOWorkoutPlan)?.type == KIOWorkoutPlanType.Simple.value) Int.MAX_VALUE else PREVIEW_LINES
        showRows(plan)
    }

    /** One line per row of the plan: its workouts, supplements or diet days, by their title or name. */
    private fun showRows(plan: Any?) {
        val container = binding?.planContent ?: return
        // Keeps the first child and removes only rows added by an earlier call, so calling setPlan
        // again does not stack rows.
        while (container.childCount > 1) container.removeViewAt(1)
        val rows: List<Map<String, Any?>> = when (plan) {
            is KIOWorkoutPlan -> plan.workout_plans.orEmpty()
            is KIOSupplementPlan -> plan.supplement_details.orEmpty()
            is KIODietPlan -> plan.diet_days.orEmpty()
            else -> emptyList()
        }
        rows.forEachIndexed { index, row ->
            container.addView(TextView(container.context).apply {
                // Each row is a map: it shows the title, else the name, else its 1-based position;
                // e.g. a third row with neither key reads "3".
                text = (row["title"] ?: row["name"] ?: "${index + 1}").toString()
                // ROW_PADDING is in raw pixels, as setPadding takes them.
                setPadding(0, ROW_PADDING, 0, ROW_PADDING)
            })
        }
    }

    /**
     * Null views are skipped, so a missing binding never throws here.
     */
    private fun View?.showIf(show: Boolean) {
        this?.visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private const val PREVIEW_LINES = 6
        private const val ROW_PADDING = 16
    }
}
