package com.example.epayslip

import android.content.Context

/**
 * Unread notification count behind the Notifications tab badge, kept in its own preferences file
 * so it survives restarts.
 */
object BadgeManager {
    private const val PREFS_NAME = "notification_badge_prefs"
    private const val KEY_UNREAD_COUNT = "unread_count"

    fun getUnreadCount(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_UNREAD_COUNT, 0)
    }

    fun setUnreadCount(context: Context, count: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_UNREAD_COUNT, count)
            .apply()
    }

    fun clearUnread(context: Context) {
        setUnreadCount(context, 0)
    }
}
