/*
 * Shows the signed-in employee's payslip notifications from the Firebase Realtime Database in a
 * pull-to-refresh list. A load first resolves an employee ID from the session, then two
 * shared-preference files, and only then from the signed-in user's employees record, which is also
 * saved to the session. It then queries notificationsByPayslip for keys starting with that ID and
 * an underscore, turns each key and value into a NotificationItem, sorts them newest first, and
 * shows either the list or an empty-state message. Tapping an unread item marks it read locally,
 * in the database and on the unread badge before opening payslips.
 */
package com.example.epayslip.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.epayslip.BadgeManager
import com.example.epayslip.MainActivity
import com.example.epayslip.NotificationListenerService
import com.example.epayslip.R
import com.example.epayslip.SessionManager
import com.example.epayslip.adapters.NotificationAdapter
import com.example.epayslip.models.NotificationItem
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The view and Firebase fields are lateinit and bound in onViewCreated, so every method that
 * touches them must run after that point; a call made earlier throws.
 */
class NotificationFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateText: MaterialTextView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    
    lateinit var notificationAdapter: NotificationAdapter
    /**
     * This one instance is handed to the adapter in setupRecyclerView and is only cleared and
     * refilled afterwards, never reassigned, so the notifyDataSetChanged calls refer to the same
     * list the adapter was given.
     */
    val notificationList = mutableListOf<NotificationItem>()
    
    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseDatabase
    private lateinit var sessionManager: SessionManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize Firebase
        auth = FirebaseAuth.getInstance()
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
        sessionManager = SessionManager(requireContext())

        // Order matters: views must be bound before the adapter and refresh listener are set on
        // them, and db and sessionManager must exist before loadNotifications resolves an ID and
        // queries.
        initializeViews(view)
        setupRecyclerView()
        setupSwipeRefresh()
        loadNotifications()
    }

    private fun initializeViews(view: View) {
        recyclerView = view.findViewById(R.id.notificationsRecyclerView)
        emptyStateText = view.findViewById(R.id.emptyStateText)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
    }

    private fun setupRecyclerView() {
        // A tap on a row is routed to onNotificationClick, which may mutate the tapped item in
        // place.
        notificationAdapter = NotificationAdapter(notificationList) { notification ->
            onNotificationClick(notification)
        }
        
        recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = notificationAdapter
        }
    }

    private fun setupSwipeRefresh() {
        // A pull reruns the whole load, including resolving the employee ID again, so an ID saved
        // to the session since the last load is picked up.
        swipeRefreshLayout.setOnRefreshListener {
            loadNotifications()
        }

        // Set refresh colors
        swipeRefreshLayout.setColorSchemeResources(
            R.color.green,
            R.color.colorPrimary,
            R.color.colorSecondaryContainer
        )
    }

    /**
     * The fetch started below finishes later on a listener, so the notify and empty-state calls
     * that follow run against the just-cleared list. The spinner is stopped before the fetch, which
     * turns it back on in fetchNotificationsForEmployee while it waits; the real results are shown
     * from that listener.
     */
    private fun loadNotifications() {
        notificationList.clear()
        swipeRefreshLayout.isRefreshing = false
        
        // Fetch notifications from Firebase
        loadNotificationsFromStorage()
        
        notificationAdapter.notifyDataSetChanged()
        updateEmptyState()
    }

    private fun loadNotificationsFromStorage() {
        // Load notifications directly from Firebase
        fetchNotificationsFromFirebase()
    }

    private fun fetchNotificationsFromFirebase() {
        // The result is either a real ID, the FETCH_FROM_FIREBASE marker meaning a user is signed
        // in but no ID is stored, or an empty string when nothing is known.
        val employeeId = resolveEmployeeId()
        
        if (employeeId == "FETCH_FROM_FIREBASE") {
            // Need to fetch employee ID from Firebase first
            fetchEmployeeIdFromFirebase()
        } else if (employeeId.isNotEmpty()) {
            Log.d("Notifications", "Fetching notifications for employee ID: $employeeId")
            fetchNotificationsForEmployee(employeeId)
        } else {
            Log.w("Notifications", "No employee ID available; showing empty state")
            // On this path no query starts, so the spinner stays off as loadNotifications left it
            // and the empty state shows the signed-out message.
            Toast.makeText(requireContext(), "Employee ID not found. Please log in again.", Toast.LENGTH_SHORT).show()
            updateEmptyState()
        }
    }

    private fun fetchEmployeeIdFromFirebase() {
        val user = auth.currentUser
        if (user == null) {
            Log.e("Notifications", "No authenticated user")
            updateEmptyState()
            return
        }

        Log.d("Notifications", "Fetching employee ID from Firebase for user: ${user.uid}")
        // Reads the employees record keyed by the Firebase user UID, once, without keeping a
        // listener.
        db.reference.child("employees").child(user.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // A missing or non-string idNo becomes an empty string and is treated like
                        // a missing record.
                        val idNo = snapshot.child("idNo").getValue(String::class.java) ?: ""
                        Log.d("Notifications", "Found employee ID from Firebase: '$idNo'")
                        if (idNo.isNotEmpty()) {
                            // Save to session manager
                            val firstName = snapshot.child("firstName").getValue(String::class.java) ?: ""
                            val middleName = snapshot.child("middleName").getValue(String::class.java) ?: ""
                            val lastName = snapshot.child("lastName").getValue(String::class.java) ?: ""
                            val departmentDescription = snapshot.child("departmentDescription").getValue(String::class.java)
                            // Saving the profile means the next resolveEmployeeId returns this ID
                            // from the session, so later loads skip this lookup; a null department
                            // is stored as an empty string.
                            sessionManager.saveProfileData(firstName, middleName, lastName, idNo, departmentDescription ?: "")
                            
                            // Now fetch notifications
                            fetchNotificationsForEmployee(idNo)
                        } else {
                            Log.e("Notifications", "Employee ID is empty in Firebase")
                            updateEmptyState()
                        }
                    } else {
                        Log.e("Notifications", "No employee data found in Firebase")
                        updateEmptyState()
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e("Notifications", "Error fetching employee ID: ${error.message}")
                    updateEmptyState()
                }
            })
    }

    /**
     * The list is cleared again here, and in the callback that refills it, so an earlier fetch
     * answering late adds no second copy. This holds on both the direct path and the path through
     * fetchEmployeeIdFromFirebase.
     */
    private fun fetchNotificationsForEmployee(employeeId: String) {
        Log.d("Notifications", "Fetching notifications for employee ID: $employeeId from notificationsByPayslip")
        // The spinner stays on until one of the listener branches below turns it off.
        swipeRefreshLayout.isRefreshing = true
        notificationList.clear()

        // Query the notificationsByPayslip collection for payslip notifications
        // Use startAt and endAt with a high Unicode value to get all keys starting with employeeId_
        val prefix = "${employeeId}_"
        val notificationsRef = db.reference.child("notificationsByPayslip")
        Log.d("Notifications", "Querying notificationsByPayslip with prefix: '$prefix'")
        
        // A key range over the prefix: for ID E7 it spans E7_ to E7_ followed by the high
        // private-use character, so E7_2_3_15 matches while E70_2_3_15 does not, because 0 sorts
        // before the underscore.
        notificationsRef.orderByKey()
            .startAt(prefix)
            .endAt(prefix + "\uf8ff")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    Log.d("Notifications", "Received ${snapshot.childrenCount} notifications for employee $employeeId")
                    Log.d("Notifications", "Query prefix used: '$prefix'")
                    notificationList.clear()
                    
                    if (snapshot.exists() && snapshot.childrenCount > 0) {
                        // Log all keys received from Firebase
                        val allKeys = snapshot.children.mapNotNull { it.key }
                        Log.d("Notifications", "All notification keys received: $allKeys")
                        
                        var count = 0
                        snapshot.children.forEach { payslipSnapshot ->
                            val key = payslipSnapshot.key ?: return@forEach
                            Log.d("Notifications", "Processing notification key: '$key'")
                            
                            // Additional safety check: verify key starts with employeeId
                            if (key.startsWith(employeeId)) {
                                Log.d("Notifications", "✓ MATCH: Key '$key' matches employee ID '$employeeId' - processing...")
                                // Keys that fail to parse or name another employee come back as
                                // null and are skipped, so a malformed entry drops out without
                                // ending the loop.
                                val notification = mapSnapshotToNotification(key, payslipSnapshot, employeeId)
                                if (notification != null) {
                                    notificationList.add(notification)
                                    count++
                                    Log.d("Notifications", "Added notification: ${notification.title}")
                                } else {
                                    Log.w("Notifications", "Failed to parse notification for key: '$key'")
                                }
                            } else {
                                Log.w("Notifications", "Skipping notification with mismatched ID: '$key' (expected to start with '$employeeId')")
                            }
                        }
                        Log.d("Notifications", "Successfully added $count notifications for employee $employeeId")
                        
                        // Sort by timestamp (newest first)
                        if (notificationList.size > 1) {
                            // Entries without a usable stored timestamp were given the current
                            // time when mapped, so they sort to the top.
                            notificationList.sortByDescending { it.timestamp }
                        }
                        
                        // The adapter is told of the change before the empty state is computed
                        // from the same filled list.
                        notificationAdapter.notifyDataSetChanged()
                        updateEmptyState()
                        swipeRefreshLayout.isRefreshing = false
                    } else {
                        Log.d("Notifications", "No notifications found for employee $employeeId in notificationsByPayslip")
                        updateEmptyState()
                        swipeRefreshLayout.isRefreshing = false
                        // Notifying here clears any rows still showing from before the reload.
                        notificationAdapter.notifyDataSetChanged()
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // A late error after the fragment is detached returns here, since
                    // requireContext would throw.
                    if (!isAdded) return
                    Log.e("Notifications", "Error fetching notifications from notificationsByPayslip: ${error.message}")
                    Toast.makeText(requireContext(), "Error loading notifications: ${error.message}", Toast.LENGTH_SHORT).show()
                    swipeRefreshLayout.isRefreshing = false
                    updateEmptyState()
                }
            })
    }

    private fun mapNotificationDataToItem(notificationId: String, data: Map<String, Any>, employeeId: String): NotificationItem? {
        return try {
            // Handle both payslip notifications and general notifications from Firebase
            val title = data["title"]?.toString() ?: "Notification"
            val message = data["message"]?.toString() ?: data["body"]?.toString() ?: "No message"
            val timestamp = when (val ts = data["timestamp"]) {
                is Long -> ts
                else -> data["createdAt"] as? Long ?: 
                       data["created_at"] as? Long ?: 
                       System.currentTimeMillis()
            }
            val isRead = data["isRead"] as? Boolean ?: false
            val type = data["type"]?.toString() ?: "info"
            
            NotificationItem(
                id = notificationId,
                title = title,
                message = message,
                timestamp = timestamp,
                isRead = isRead,
                type = type
            )
        } catch (e: Exception) {
            Log.e("Notifications", "Error mapping notification data: ${e.message}")
            null
        }
    }

    /**
     * Sources are tried in a fixed order: session, then stored_employee_id in ePayslipPrefs, then
     * employee_id in epayslip_prefs, then the marker if a user is signed in; the first non-empty
     * value wins.
     */
    private fun resolveEmployeeId(): String {
        Log.d("Notifications", "Resolving employee ID for notifications...")
        
        // Try from session manager first
        val sessionEmployeeId = sessionManager.getIdNo() ?: ""
        Log.d("Notifications", "SessionManager ID: '$sessionEmployeeId'")
        if (sessionEmployeeId.isNotEmpty()) {
            Log.d("Notifications", "Using SessionManager ID: $sessionEmployeeId")
            return sessionEmployeeId
        }

        // Try from ePayslipPrefs
        val prefs = requireContext().getSharedPreferences("ePayslipPrefs", Context.MODE_PRIVATE)
        // An empty stored string counts as missing, just like a missing key.
        val storedEmployeeId = prefs.getString("stored_employee_id", null)
        Log.d("Notifications", "ePayslipPrefs stored_employee_id: '$storedEmployeeId'")
        if (!storedEmployeeId.isNullOrEmpty()) {
            Log.d("Notifications", "Using ePayslipPrefs stored_employee_id: $storedEmployeeId")
            return storedEmployeeId
        }

        // Try from epayslip_prefs
        val legacyPrefs = requireContext().getSharedPreferences("epayslip_prefs", Context.MODE_PRIVATE)
        val legacyId = legacyPrefs.getString("employee_id", null)
        Log.d("Notifications", "epayslip_prefs employee_id: '$legacyId'")
        if (!legacyId.isNullOrEmpty()) {
            Log.d("Notifications", "Using epayslip_prefs employee_id: $legacyId")
            return legacyId
        }

        // Try to get from Firebase current user
        Log.d("Notifications", "No stored employee ID found, trying to fetch from Firebase...")
        val user = auth.currentUser
        // The marker is returned rather than an ID because the lookup needs an async read; callers
        // other than fetchNotificationsFromFirebase treat it as no ID.
        if (user != null) {
            Log.d("Notifications", "Current user UID: ${user.uid}")
            // The lookup is async, so return a marker telling the caller to fetch from Firebase
            return "FETCH_FROM_FIREBASE"
        }

        Log.w("Notifications", "No employee ID found in any source")
        // An empty result makes callers show the signed-out empty state.
        return ""
    }


    /**
     * Builds a payslip item from the key and the node value. For key E1_Y_3_15 with value true,
     * parts give employee E1, month 3 and day 15; isRead becomes true, and the default title is
     * then rewritten to the 1st-15th form with the month name from formatMonth.
     */
    fun mapSnapshotToNotification(key: String, node: DataSnapshot, expectedEmployeeId: String): NotificationItem? {
        return try {
            // Key format: "<EMPLOYEE_ID>_<YEAR>_<MONTH>_<DAY>"
            val parts = key.split("_")
            // Fewer than four underscore-separated parts cannot be read as employee, year, month
            // and day, so the entry is dropped.
            if (parts.size < 4) {
                Log.w("Notifications", "Invalid notification key format: $key")
                return null
            }

            // Only the text before the first underscore is taken as the ID, so an ID that itself
            // contains an underscore never equals expectedEmployeeId and all its entries are
            // dropped.
            val employeeId = parts[0]
            val year = parts[1]
            val month = parts[2]
            val day = parts[3]   // day type, possibly quoted

            // Safety: ensure employee id matches
            if (employeeId != expectedEmployeeId) {
                Log.w("Notifications", "Notification key ${key} doesn't match expected employee ID $expectedEmployeeId")
                return null
            }

            val dayType = typeLabel(day)
            val monthName = formatMonth(month)

            var title = "Payslip $monthName $year - Day $dayType"
            var message = "Your payslip for $monthName $year (Day $dayType) is available."
            var timestamp = System.currentTimeMillis()
            var isRead = false

            // Three stored shapes are accepted: a string replaces only the message, a map may
            // override title, message, timestamp and read flag, and a boolean is the read flag;
            // any other value keeps the defaults.
            when (val value = node.value) {
                is String -> {
                    message = value
                }
                is Map<*, *> -> {
                    title = value["title"]?.toString() ?: title
                    message = value["message"]?.toString() ?: message
                    // A Long or a numeric string is accepted; a value that does not parse as a
                    // whole number keeps the current time.
                    timestamp = value["timestamp"]?.toString()?.toLongOrNull() ?: timestamp
                    // Only the text true, in any letter case, reads as true; anything else,
                    // including a missing flag, is false.
                    isRead = value["isRead"]?.toString()?.toBoolean() ?: false
                }
                is Boolean -> {
                    isRead = value
                }
                else -> {
                    // Use defaults
                }
            }

            // Check if this is a payslip notification and make it more specific
            if (title == "Payslip $monthName $year - Day $dayType") {
                // Runs only when no stored title replaced the default. Day 15 becomes 1st-15th and
                // day 30 becomes 16th-31st; any other day keeps a Day label and the raw part.
                val dayLabel = when (typeLabel(day)) {
                    "15" -> "1st-15th"
                    "30" -> "16th-31st"
                    else -> "Day ${typeLabel(day)}"
                }
                // The message is rewritten here too, so a message stored as a plain string or in a
                // map is replaced whenever the title was left at its default.
                title = "Payslip Available - $monthName $year ($dayLabel)"
                message = "Your payslip for $monthName $year ($dayLabel) is ready for viewing."
            }

            NotificationItem(
                id = key,
                title = title,
                message = message,
                timestamp = timestamp,
                isRead = isRead,
                type = "payslip"
            )
        } catch (e: Exception) {
            Log.e("Notifications", "Error parsing notification $key: ${e.message}")
            null
        }
    }

    /**
     * Quotes and spaces are trimmed only to test for 15 or 30; for example a quoted 15 returns 15
     * unquoted, while a quoted 7 is returned unchanged with its quotes.
     */
    private fun typeLabel(raw: String): String {
        // raw could be 15, 30, or other values
        // Strip quotes if present (e.g., extracted values like "15")
        val cleaned = raw.trim('"','\'',' ')
        return when (cleaned) {
            "15" -> "15"
            "30" -> "30"
            else -> raw
        }
    }

    private fun formatMonth(mm: String): String {
        return try {
            // A non-numeric month throws here and the catch returns the text as given, so the
            // title still shows something.
            val monthInt = mm.toInt()
            val calendar = Calendar.getInstance()
            // From the first day, so a short month is not rolled into the next one
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            // Calendar months count from zero, so 3 becomes index 2 and formats as March in an
            // English locale; with the default lenient calendar, 13 rolls over into January.
            calendar.set(Calendar.MONTH, monthInt - 1)
            val monthFormat = SimpleDateFormat("MMMM", Locale.getDefault())
            monthFormat.format(calendar.time)
        } catch (e: Exception) {
            mm
        }
    }

    /**
     * Called from several callbacks, so it reads whatever the list holds at that moment. A
     * non-empty list also clears the unread badge and broadcasts the change. Nothing is done once
     * the fragment is detached, as a late callback can find it.
     */
    fun updateEmptyState() {
        if (!isAdded) return
        if (notificationList.isEmpty()) {
            emptyStateText.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            
            // The ID is resolved again only to word the message; requireContext inside it is
            // reached only after the isAdded check.
            val employeeId = resolveEmployeeId()
            // The marker counts as no ID here, so a signed-in user whose ID is not yet known sees
            // the generic message.
            if (employeeId.isNotEmpty() && employeeId != "FETCH_FROM_FIREBASE") {
                emptyStateText.text = "No notifications found for Employee ID: $employeeId\n\nPull down to refresh"
            } else {
                emptyStateText.text = "No notifications available\n\nPlease ensure you're logged in with a valid employee account"
            }
        } else {
            emptyStateText.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            
            // Log the employee ID the list belongs to
            val employeeId = resolveEmployeeId()
            Log.d("Notifications", "Displaying ${notificationList.size} notifications for Employee ID: $employeeId")

            // Clear badge when user opens Notifications and is viewing list
            try {
                // requireContext throws once the fragment is detached; the check above returns
                // before that, and the catch keeps any such failure from crashing the badge update.
                val ctx = requireContext()
                // Showing a non-empty list resets the unread badge to zero, even if some items are
                // still unread.
                BadgeManager.clearUnread(ctx)
                // The broadcast carries no extras; it only signals that the badge value has
                // changed.
                val intent = Intent("com.example.epayslip.NOTIFICATIONS_BADGE_UPDATED")
                requireContext().sendBroadcast(intent)
            } catch (_: Exception) { }
        }
    }

    private fun onNotificationClick(notification: NotificationItem) {
        // If this is an unread notification, mark it as read and adjust badge count
        if (!notification.isRead) {
            // The item is changed in place in notificationList, so the adapter shows it as read
            // after the notify without a reload.
            notification.isRead = true
            // Refresh the list
            notificationAdapter.notifyDataSetChanged()
            // Persist read status in Firebase database
            saveNotificationReadStatus(notification.id, true)
            // Update badge unread count
            try {
                val ctx = requireContext()
                val current = BadgeManager.getUnreadCount(ctx)
                // The count is never taken below zero, so repeated taps cannot make it negative.
                if (current > 0) BadgeManager.setUnreadCount(ctx, current - 1)
                // broadcast update
                val intent = Intent("com.example.epayslip.NOTIFICATIONS_BADGE_UPDATED")
                requireContext().sendBroadcast(intent)
            } catch (_: Exception) { }
        }
        // Mark the notification as viewed in the listener service
        NotificationListenerService.getInstance().markNotificationAsViewed(notification.id)
        // Runs for every tap, read or unread.
        handleNotificationAction(notification)
    }

    private fun saveNotificationReadStatus(notificationId: String, isRead: Boolean) {
        try {
            // The item id is the full key from the query, so the write goes to the same node the
            // list was read from.
            val notificationRef = db.reference.child("notificationsByPayslip").child(notificationId)
            // setValue completes asynchronously and its outcome is not observed; the catch sees
            // only errors thrown at the call itself.
            notificationRef.child("isRead").setValue(isRead)
            Log.d("Notifications", "Updated read status for notification $notificationId: $isRead")
        } catch (e: Exception) {
            Log.e("Notifications", "Error saving read status: ${e.message}")
        }
    }


    /**
     * Items built by mapSnapshotToNotification always carry type payslip, so taps on them open
     * payslips; any other type only shows its title in a toast.
     */
    private fun handleNotificationAction(notification: NotificationItem) {
        // Handle different notification types
        when (notification.type) {
            "payslip" -> {
                // Open payslips in MainActivity
                navigateToPayslips()
            }
            else -> {
                // Handle other notification types
                Toast.makeText(requireContext(), "Notification: ${notification.title}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun navigateToPayslips() {
        try {
            val intent = Intent(requireContext(), MainActivity::class.java)
            // MainActivity is started with this boolean extra set to true; how it reacts is
            // decided there.
            intent.putExtra("show_view_payslips", true)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("Notifications", "Error navigating to payslips: ${e.message}")
            Toast.makeText(requireContext(), "Error opening payslips", Toast.LENGTH_SHORT).show()
        }
    }
}
