/*
 * Binds each NotificationItem to a card showing its title, message, formatted time and an unread
 * dot. Each view holder sets its click listener once. On a tap, the listener looks up the item by
 * the holder's current position.
 */
package com.example.epayslip.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.epayslip.R
import com.example.epayslip.models.NotificationItem
import com.google.android.material.card.MaterialCardView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the caller's list as it stands (the caller refills it and calls notifyDataSetChanged).
 * A tap on a row passes that row's item to onClick.
 */
class NotificationAdapter(
    private val notifications: List<NotificationItem>,
    private val onClick: (NotificationItem) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    /**
     * One formatter serves every row, using a 12-hour clock with an AM/PM marker in the device
     * locale. Binding runs on the main thread, so the formatter is not shared across threads.
     */
    private val dateFormat = SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(notifications[position])
    }

    override fun getItemCount(): Int = notifications.size

    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val notificationCard: MaterialCardView = itemView.findViewById(R.id.notificationCard)
        private val notificationTitle: TextView = itemView.findViewById(R.id.notificationTitle)
        private val notificationMessage: TextView = itemView.findViewById(R.id.notificationMessage)
        private val notificationTime: TextView = itemView.findViewById(R.id.notificationTime)
        private val unreadIndicator: View = itemView.findViewById(R.id.unreadIndicator)

        init {
            notificationCard.setOnClickListener {
                // Reading the position at tap time, not at bind time, keeps the tap on the right
                // item after the list shifts. NO_POSITION covers taps during removal or relayout.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onClick(notifications[position])
                }
            }
        }

        fun bind(notification: NotificationItem) {
            notificationTitle.text = notification.title
            notificationMessage.text = notification.message
            // timestamp is read as milliseconds since the epoch.
            notificationTime.text = dateFormat.format(Date(notification.timestamp))
            // GONE also frees the dot's space, so read rows lay out without the gap.
            unreadIndicator.visibility = if (notification.isRead) View.GONE else View.VISIBLE
        }
    }
}
