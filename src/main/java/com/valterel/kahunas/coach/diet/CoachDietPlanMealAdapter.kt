/*
 * Shows one row per nutrition log day with the formatted date, plan day label, consumed calories
 * and macros, a completed marker and optional micronutrients. onBindViewHolder passes each day and
 * both callbacks to the holder's bind, which recomputes consumed totals before reading them. When
 * the day has a positive calorie target, values are shown against their targets; otherwise only
 * consumed values are shown. The backing list is shared with the caller and refilled in place by
 * submitList, which then redraws every row. The row's scroll x offset goes out through
 * itemScrollCallback, and taps on the row or its flexbox report the day through
 * itemSelectedCallback.
 */
package com.valterel.kahunas.coach.diet

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.ItemCoachdietPlanMealBinding
import com.valterel.kahunas.extensions.applyPrecision
import com.valterel.kahunas.extensions.applySaltPrecision
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions.toShortString
import com.valterel.kahunas.supportingFiles.model.KIONutritionLogDay
import com.valterel.kahunas.supportingFiles.model.Micronutrients

import java.math.RoundingMode
import kotlin.math.roundToInt

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * list is kept by reference, so submitList changes the caller's list instance as well.
 */
class CoachDietPlanMealAdapter(val list: ArrayList<KIONutritionLogDay>,
                               var itemSelectedCallback: (KIONutritionLogDay) -> (Unit),
                               var itemScrollCallback: (Int) -> (Unit)) : RecyclerView.Adapter<CoachDietPlanMealAdapter.CoachDietPlanMealViewHolder>() {
    class CoachDietPlanMealViewHolder(private val itemBinding: ItemCoachdietPlanMealBinding) : RecyclerView.ViewHolder(itemBinding.root) {

        /**
         * Each call replaces the scroll and click listeners, so a recycled holder reports only the
         * item it was last bound to.
         */
        fun bind(item: KIONutritionLogDay, itemScrollCallback: (Int) -> (Unit), itemSelectedCallback: (KIONutritionLogDay) -> (Unit)) {
            try {
                val format = DateTimeFormat.forPattern("yyyy-MM-dd")
                // A date that does not match yyyy-MM-dd throws here, and the catch below shows the
                // raw string instead.
                val date = DateTime.parse(item.date, format).withZone(DateTimeZone.getDefault())

                // Day and month names follow the device's default locale.
                itemBinding.tvdate.text = date.toString(("EEEE, d MMM"))
            } catch (e: Exception) {
                e.printStackTrace()
                itemBinding.tvdate.text = item.date
            }

            itemBinding.tvday.text = item.dietPlanDay ?: ""

            // This must run before consumed is read, since the figures below come from its result.
            item.calculateConsumed()

            val consumed = item.consumed
            val target = item.totals

            // When there is no positive calorie target, the else branch shows plain consumed
            // values without color.
            if ((target?.calories ?: 0F) > 0F) {
                itemBinding.tvkcal.setText(getSpannable(consumed?.calories ?: 0f, target?.calories ?: 0f), TextView.BufferType.SPANNABLE)
                itemBinding.tvprotein.setText(getSpannable(consumed?.protein ?: 0f, target?.protein ?: 0f), TextView.BufferType.SPANNABLE)
                itemBinding.tvcarbs.setText(getSpannable(consumed?.carbs ?: 0f, target?.carbs ?: 0f), TextView.BufferType.SPANNABLE)
                itemBinding.tvfat.setText(getSpannable(consumed?.fat ?: 0f, target?.fat ?: 0f), TextView.BufferType.SPANNABLE)
            } else {
                itemBinding.tvkcal.text = consumed?.calories?.toShortString()
                itemBinding.tvprotein.text = consumed?.protein?.toShortString()
                itemBinding.tvcarbs.text = consumed?.carbs?.toShortString()
                itemBinding.tvfat.text = consumed?.fat?.toShortString()
            }

            // Only the exact string "1" shows the icon, and INVISIBLE keeps its space so the row
            // layout does not shift.
            if (item.completed == "1") {
                itemBinding.completedIcon.visibility = View.VISIBLE
            } else {
                itemBinding.completedIcon.visibility = View.INVISIBLE
            }

            // Only the horizontal offset is passed on.
            itemBinding.itemScrollview.setOnScrollChangeListener { view, scrollx, scrolly, changex, changey ->
                itemScrollCallback(scrollx)
            }
            itemBinding.scrollviewFlexbox.setOnClickListener { itemSelectedCallback(item) }

            setConsumedMicro(consumed?.micronutrients)
            updateMicroVisibility()
        }

        private fun updateMicroVisibility() {
            // The shared setting is read on every bind, so a change to it shows up as rows are
            // rebound.
            val isOn = DataManager.shared.isMicroNutrientsEnabled()
            itemBinding.tvFiber.visibility = if (isOn) View.VISIBLE else View.GONE
            itemBinding.tvSalt.visibility = if (isOn) View.VISIBLE else View.GONE
            itemBinding.tvSugar.visibility = if (isOn) View.VISIBLE else View.GONE
            itemBinding.tvPolyols.visibility = if (isOn) View.VISIBLE else View.GONE
            itemBinding.tvPolyunsaturated.visibility = if (isOn) View.VISIBLE else View.GONE
            itemBinding.tvMonounsaturated.visibility = if (isOn) View.VISIBLE else View.GONE
            itemBinding.tvSaturated.visibility = if (isOn) View.VISIBLE else View.GONE
        }

        private fun setConsumedMicro(micronutrients: Micronutrients?) {
            micronutrients?.let {
                val ctx = itemBinding.root.context
                itemBinding.tvFiber.text = it.fiber.applyPrecision(context = ctx)
                // Salt has its own formatter, called with 0 and HALF_UP, unlike the other values.
                itemBinding.tvSalt.text = it.salt.applySaltPrecision(0, RoundingMode.HALF_UP, context = ctx)
                itemBinding.tvSugar.text = it.sugar.applyPrecision(context = ctx)
                itemBinding.tvPolyols.text = it.polyols.applyPrecision(context = ctx)
                itemBinding.tvPolyunsaturated.text = it.polyunsaturated.applyPrecision(context = ctx)
                itemBinding.tvMonounsaturated.text = it.monounsaturated.applyPrecision(context = ctx)
                itemBinding.tvSaturated.text = it.saturated_fat.applyPrecision(context = ctx)
            }
        }

        /**
         * Example: with consumed 96.4 and target 100 the text is "96 / 100"; 96.4 lies strictly
         * between 95 and 105, so "96" gets colorYesHabit, while 94 or 105 would get colorNoHabit.
         * The color test uses the unrounded values. The span covers only the rounded consumed
         * digits. Color.GREEN or Color.RED is used only if resources is null.
         */
        fun getSpannable(consumed : Float, target: Float) : Spannable {
            //return a spannable of consumed/target, the first part of it colored corresponding to wheter we reached the goal
            val text =  "${consumed.roundToInt()} / ${target.roundToInt()}"
            val spannable = SpannableString(text)
            val color = if (consumed > 0.95f * target && consumed < target * 1.05f) itemView.context.resources?.getColor(R.color.colorYesHabit, itemView.context.theme) ?: Color.GREEN else itemView.context.resources?.getColor(R.color.colorNoHabit, itemView.context.theme) ?: Color.RED
            spannable.setSpan(ForegroundColorSpan(color), 0, consumed.roundToInt().toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }
    }

    /**
     * The list is cleared before it is refilled, so passing the adapter's own list would leave it
     * empty. notifyDataSetChanged then rebinds every row.
     */
    fun submitList(newList: ArrayList<KIONutritionLogDay>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoachDietPlanMealViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemBinding = ItemCoachdietPlanMealBinding.inflate(inflater, parent, false)

        return CoachDietPlanMealViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: CoachDietPlanMealViewHolder, position: Int) {
        holder.bind(list[position],itemScrollCallback, itemSelectedCallback)

        // This adds a root click on top of the flexbox listener set in bind. It reads list at the
        // position captured when the row was bound.
        holder.itemView.setOnClickListener {
            itemSelectedCallback.invoke(list[position])
        }
    }

    /**
     * The count follows the shared list directly, so it changes with any outside change to that
     * list.
     */
    override fun getItemCount() = list.size

}
