/*
 * startListening replaces any earlier query and raises a start count before attaching the child
 * listener. stopListening detaches only when every start has been matched by a stop. Each entry's
 * key is checked against, then added to, a stored set of known ids. Read and repeated entries
 * therefore end there, and unread new ones go to alert.
 */
package com.example.epayslip

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query

/**
 * One app-wide watcher (not an Android Service) of the employee's keys under
 * notificationsByPayslip. Each unread key not alerted or viewed before raises the unread badge,
 * broadcasts the badge change and posts an alert that opens the Notifications tab. Alerted and
 * viewed keys are remembered in preferences, so they are not alerted again after a restart.
 */
class NotificationListenerService private constructor() {

    companion object {
        /**
         * The channel has to exist before alert posts to it; on Android 8 and later a notification
         * sent to a missing channel is not shown.
         */
        private const val CHANNEL_ID = "epayslip_notifications_v2"
        private const val BADGE_UPDATED_ACTION = "com.example.epayslip.NOTIFICATIONS_BADGE_UPDATED"
        private const val PREFS_NAME = "notification_listener_prefs"
        private const val KEY_KNOWN_IDS = "known_notification_ids"

        /**
         * Created once with the companion, so every caller shares this object and the fields
         * below.
         */
        private val instance = NotificationListenerService()

        fun getInstance(): NotificationListenerService = instance
    }

    /**
     * Stays null until startListening runs. Until then isKnown answers false, remember does
     * nothing and alert returns early.
     */
    private var appContext: Context? = null
    private var query: Query? = null
    private var listener: ChildEventListener? = null
    // One start per MainActivity; the listener is detached when the last of them stops
    private var startCount = 0

    fun startListening(context: Context, employeeId: String) {
        // Detaching first keeps a single listener attached even after repeated starts. The count
        // still rises, so each start needs its own stopListening.
        detach()
        startCount++
        appContext = context.applicationContext
        // Example: employee id "E7" gives prefix "E7_". The key range then takes keys such as
        // "E7_P1" but not "E70_P1", because "E70" sorts before "E7_".
        val prefix = "${employeeId}_"
        val notificationsQuery = FirebaseDatabase
            .getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
            .getReference("notificationsByPayslip")
            .orderByKey()
            .startAt(prefix)
            .endAt(prefix + "\uf8ff")
        // Firebase calls onChildAdded for each matching child already present when the listener
        // attaches, as well as for new ones. Old entries are therefore filtered by the known-id
        // set, not by time.
        listener = notificationsQuery.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val key = snapshot.key ?: return
                if (isKnown(key)) return
                // The key is stored before the read test, so a read entry is recorded and is never
                // alerted on a later start.
                remember(key)
                // An entry already read (e.g. on another device) is remembered without an alert
                val value = snapshot.value
                // An entry counts as read when it is a map whose isRead text is "true", or when
                // the value itself is Boolean true. A map without isRead, or a plain string, is
                // alerted.
                if ((value as? Map<*, *>)?.get("isRead")?.toString()?.toBoolean() ?: (value == true)) return
                alert(key, snapshot)
            }

            // Changes, removals and moves are ignored, so marking an entry read or deleting it in
            // the database does not lower the badge here.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {
                Log.e("NotificationListener", "Notification listener cancelled: ${error.message}")
            }
        })
        query = notificationsQuery
        Log.d("NotificationListener", "Listening for notifications with prefix: $prefix")
    }

    fun stopListening() {
        // The zero guard keeps extra stop calls from pushing the count negative.
        if (startCount > 0) startCount--
        if (startCount == 0) detach()
    }

    private fun detach() {
        val currentListener = listener
        if (currentListener != null) {
            query?.removeEventListener(currentListener)
        }
        query = null
        listener = null
    }

    /**
     * The id is not alerted again
     */
    fun markNotificationAsViewed(notificationId: String) {
        remember(notificationId)
    }

    private fun isKnown(id: String): Boolean {
        // Before a context is set, every key counts as unknown.
        val prefs = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return false
        return prefs.getStringSet(KEY_KNOWN_IDS, null).orEmpty().contains(id)
    }

    private fun remember(id: String) {
        val prefs = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return
        // The + operator builds a new set, so the set returned by getStringSet is never modified,
        // as SharedPreferences requires. Ids are only ever added, never removed.
        val known = prefs.getStringSet(KEY_KNOWN_IDS, null).orEmpty() + id
        prefs.edit().putStringSet(KEY_KNOWN_IDS, known).apply()
    }

    private fun alert(key: String, snapshot: DataSnapshot) {
        val context = appContext ?: return

        // The count is raised by one before the broadcast, so a receiver that reads BadgeManager
        // on the broadcast sees the new value.
        BadgeManager.setUnreadCount(context, BadgeManager.getUnreadCount(context) + 1)
        context.sendBroadcast(Intent(BADGE_UPDATED_ACTION))

        val value = snapshot.value
        val title = (value as? Map<*, *>)?.get("title")?.toString() ?: "New Payslip Available"
        // A plain string entry becomes the message text, and the title then falls back to the
        // default.
        val message = (value as? Map<*, *>)?.get("message")?.toString()
            ?: (value as? String)
            ?: "A new payslip is ready for viewing."

        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("show_notifications", true)
            putExtra("notification_id", key)
        }
        // Using key.hashCode() as the request code gives each entry its own PendingIntent.
        // FLAG_UPDATE_CURRENT then refreshes only that entry's extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            key.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notifications)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same hash is the notification id, so a second post for one key replaces the first
        // instead of stacking.
        manager.notify(key.hashCode(), notification)
        Log.d("NotificationListener", "Alerted new notification: $key")
    }
}
