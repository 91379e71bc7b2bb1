/*
 * Binds a list of exercises to rows that show each title. It reports row taps, and in multi-select
 * mode check-box changes, through listener lambdas set beforehand. Picked exercises are kept in
 * the adapter's own selected list and matched by identity, so every rebind restores a row's box.
 * updateList swaps the whole list and redraws every row.
 */
package com.valterel.kahunas.workout.workoutLogHistory.exercises

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.databinding.ItemExerciseNewBinding
import com.valterel.kahunas.supportingFiles.newModels.KIOExercise

/** Exercise rows: a tap opens or picks the exercise; with multiSelect each row has a box to pick several. */
class ExerciseAdapterNew : RecyclerView.Adapter<ExerciseAdapterNew.Holder>() {

    class Holder(val binding: ItemExerciseNewBinding) : RecyclerView.ViewHolder(binding.root)

    var multiSelect = false
    private var list: List<KIOExercise> = emptyList()
    /**
     * Matched by reference (===), so an equal but distinct exercise object from a new list shows
     * unchecked.
     */
    private val selected = ArrayList<KIOExercise>()
    private var onItemClick: ((KIOExercise, Int) -> Unit)? = null
    private var onItemAddToList: ((KIOExercise, Int) -> Unit)? = null
    private var onItemRemoveList: ((KIOExercise, Int) -> Unit)? = null

    fun setOnItemClick(listener: (KIOExercise, Int) -> Unit) { onItemClick = listener }
    fun setOnItemAddToList(listener: (KIOExercise, Int) -> Unit) { onItemAddToList = listener }
    fun setOnItemRemoveList(listener: (KIOExercise, Int) -> Unit) { onItemRemoveList = listener }

    fun updateList(newList: List<KIOExercise>) {
        list = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemExerciseNewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val exercise = list[position]
        holder.binding.exerciseTitle.text = exercise.title
        // The position is read when the tap happens, not when the row is bound, so it stays right
        // after rows move.
        holder.binding.root.setOnClickListener { onItemClick?.invoke(exercise, holder.bindingAdapterPosition) }
        val box = holder.binding.exerciseSelect
        box.visibility = if (multiSelect) View.VISIBLE else View.GONE
        // The listener is cleared before isChecked is set; otherwise restoring a recycled row's
        // state would fire the previous binding's add or remove callback.
        box.setOnCheckedChangeListener(null)
        box.isChecked = selected.any { it === exercise }
        box.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                selected.add(exercise)
                onItemAddToList?.invoke(exercise, holder.bindingAdapterPosition)
            } else {
                selected.removeAll { it === exercise }
                onItemRemoveList?.invoke(exercise, holder.bindingAdapterPosition)
            }
        }
    }
}
