package com.valterel.kahunas.workout.newFrags.alternatePlans

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.uiUtils.SwipeHelper

/** Swiping a program row uncovers its delete button and, beside it, its edit button. */
class PlanItemTouchCallback(
    recyclerView: RecyclerView,
    private val provider: AlternateWorkoutPlansProviderNew,
    private val context: Context,
) : SwipeHelper(recyclerView) {

    /**
     * SwipeHelper draws the first button at the edge, so delete sits rightmost with edit to its
     * left.
     */
    override fun instantiateUnderlayButton(position: Int): List<SwipeHelper.UnderlayButton> =
        listOf(provider.deleteButton(position, context), provider.editButton(position, context))
}
