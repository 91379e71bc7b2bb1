/*
 * Shows a list of check-ins, one row per item. Each row shows an avatar, a user name, a title, a
 * day, a local date and completed and cycle badges. The list is replaced as a whole through
 * updateItems, which rebinds every row. Tapping a row serializes its check-in to JSON and opens
 * the check-in view screen on the top navigation controller.
 */
package com.valterel.kahunas.checkIn.checkIns

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valterel.kahunas.R
import com.valterel.kahunas.databinding.ItemCheckInBinding
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.Extensions.navigateTo
import com.valterel.kahunas.supportingFiles.Extensions.topNavController
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.model.KIOCheckIn
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.timeZones.DateTimeUtils
import com.google.gson.Gson

class CheckInsAdapter : RecyclerView.Adapter<CheckInsAdapter.CheckInViewHolder>() {

    /**
     * The adapter owns this list and copies new items into it, so later changes to the caller's
     * list are not seen.
     */
    private val array = ArrayList<KIOCheckIn>()

    class CheckInViewHolder(private val itemBinding: ItemCheckInBinding) : RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(item: KIOCheckIn) {
            // A null or empty profile hides the avatar card. The safe call on the card also covers
            // layouts that don't contain it.
            item.profile.let {
                if (it.isNullOrEmpty()) {
                    itemBinding.apply {
                        avatarCard?.visibility = View.GONE
                    }
                }
                else {
                    itemBinding.apply {
                        avatarCard?.visibility = View.VISIBLE
                        // The image URL comes from ApiHelper's header-aware URL builder before
                        // Glide loads it into the avatar view.
                        val url = ApiHelper().getUrlWithHeaders(item.profile)
                        Glide.with(avatarImageView.context).load(url).into(avatarImageView)
                    }
                }
            }

            item.username.let {
                if (it.isNullOrEmpty()) {
                    itemBinding.userNameTextView.visibility = View.GONE
                }
                else {
                    itemBinding.userNameTextView.visibility = View.VISIBLE
                    itemBinding.userNameTextView.text = item.username ?: ""
                }
            }

            itemBinding.titleTextView.text = item.checkin_name ?: ""

            itemBinding.dayTextView.text = item.checkin_day_utc ?: ""

            // Without a timestamp the date text is cleared, so a recycled row never shows the
            // previous item's date.
            itemBinding.dateTextView.text = item.date_utc?.let { dateUtc ->
                val localTime = DateTimeUtils.convertUnixTimestampToLocalDateTime(dateUtc)
                DateTimeUtils.formatDateTime(localTime, "d MMM, yyyy h:mm a")
            } ?: ""


            // The flag is compared as the string "1". Null or any other value hides the badge,
            // which clears any state left from a recycled row.
            if (item.is_completed == "1") {
                with(itemBinding) {
                    completedTextView.apply {
                        visibility = View.VISIBLE
                        KIOThemeManager.shared.accentColor()?.let {
                            setTextColor(it)
                        }
                    }
                }
            } else {
                itemBinding.completedTextView.visibility = View.GONE
            }


            // Elvis binds tighter than ==, so this reads as (is_cycle ?: 0) == 1. For example, a
            // null value becomes 0 and the badge is hidden.
            if (item.is_cycle ?: 0 == 1) {
                itemBinding.menstrualCycleTextView?.apply {
                    KIOThemeManager.shared.accentColor()?.let {
                        setTextColor(it)
                    }
                    visibility = View.VISIBLE
                }
            } else {
                itemBinding.menstrualCycleTextView?.visibility = View.GONE
            }
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckInViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val binding = ItemCheckInBinding.inflate(inflater, parent, false)
        return CheckInViewHolder(binding)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateItems(newArray: ArrayList<KIOCheckIn>) {
        array.clear()
        array.addAll(newArray)
        // The whole list is rebound because no per-item diff is computed.
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int = array.size

    /**
     * Every position is its own view type, so a holder is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: CheckInViewHolder, position: Int) {
        holder.bind(array[position])

        // The item is serialized when the row is tapped. If the context has no activity or no
        // navigation controller, the tap does nothing.
        holder.itemView.setOnClickListener {
            holder.itemView.context?.let { context ->
                Extensions.getActivity(context)?.let { fragmentActivity ->
                    fragmentActivity.topNavController()?.let { topNavController ->
                        topNavController.navigateTo(
                            R.id.viewCheckInContainerFragment,
                            bundleOf(
                                "checkIn" to Gson().toJson(array[position])
                            )
                        )
                    }
                }
            }
        }
    }
}
