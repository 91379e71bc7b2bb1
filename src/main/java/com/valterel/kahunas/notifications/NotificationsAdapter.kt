/*
 * Binds KIONotification items to rows. setItems replaces the whole list, and binding sets the
 * message, date, typeface and dot from isNotificationUnRead. Taps go to the callback given through
 * setOnItemClick.
 */
package com.valterel.kahunas.notifications

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.valterel.kahunas.databinding.ItemNotificationBinding
import com.valterel.kahunas.remoteMessages.KIONotification

/** One row a notification: its message and date, with a dot and bold text while unread. */
class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemNotificationBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<KIONotification> = emptyList()
    /**
     * Null until setOnItemClick runs; taps before then do nothing.
     */
    private var onItemClick: ((KIONotification) -> Unit)? = null

    fun setOnItemClick(click: (KIONotification) -> Unit) {
        onItemClick = click
    }

    /**
     * The list is kept as given and every row is rebound; an empty list shows no rows.
     */
    fun setItems(list: List<KIONotification>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = items[position]
        val unread = notification.isNotificationUnRead()
        holder.binding.messageTextView.text = notification.message
        // Both cases set the typeface, because a recycled holder can still carry bold text from an
        // unread row it showed before.
        holder.binding.messageTextView.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)
        holder.binding.dateTextView.text = notification.created_on
        holder.binding.unreadDot.isVisible = unread
        // The listener captures this row's notification, so a recycled view reports the item it
        // was bound to last.
        holder.binding.root.setOnClickListener { onItemClick?.invoke(notification) }
    }
}
