package com.example.epayslip.models

/**
 * One row of the Notifications tab. isRead is changed in place when the row is tapped.
 */
data class NotificationItem(
    val id: String,
    val title: String,
    val message: String,
    val timestamp: Long,
    var isRead: Boolean,
    val type: String
)
