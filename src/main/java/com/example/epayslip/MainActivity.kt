package com.example.epayslip

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.epayslip.fragments.DashboardFragment
import com.example.epayslip.fragments.NotificationFragment
import com.example.epayslip.fragments.ProfileFragment
import com.example.epayslip.fragments.ViewPayslipsFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * MainActivity - Main application activity with bottom navigation
 * 
 * Implements the main user interface with 4 tabs:
 * - Dashboard
 * - View Payslips
 * - Notifications
 * - Profile
 * 
 * Features:
 * - Bottom navigation for switching between fragments
 * - Custom toolbar with app title
 * - Role-based access control (redirects admin to AdminActivity)
 * - Session management and authentication state
 */
class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    // Fragment instances for bottom navigation
    private lateinit var dashboardFragment: DashboardFragment
    private lateinit var viewPayslipsFragment: ViewPayslipsFragment
    private lateinit var notificationFragment: NotificationFragment
    private lateinit var profileFragment: ProfileFragment

    // UI Components
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var toolbar: MaterialToolbar
    
    // Services and Helpers
    private lateinit var payslipSyncService: PayslipSyncService
    private lateinit var networkHelper: NetworkHelper
    
    // Firebase services
    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseDatabase
    private lateinit var sessionManager: SessionManager
    
    // Broadcast receiver to update badge when notifications are marked as read
    private val badgeUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only this action refreshes the badge; any other intent delivered here is ignored.
            if (intent?.action == "com.example.epayslip.NOTIFICATIONS_BADGE_UPDATED") {
                // Update badge when notification is marked as read
                updateNotificationsBadge()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Initialize Firebase services
        auth = FirebaseAuth.getInstance()
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
        
        // Initialize session manager
        sessionManager = SessionManager(this)
        
        // Initialize services
        payslipSyncService = PayslipSyncService(this)
        // Services are created before the login and role checks because onDestroy calls
        // networkHelper.cleanup(). Finishing from onCreate still runs onDestroy, and an unassigned
        // lateinit property would throw there.
        networkHelper = NetworkHelper(this)
        
        // Check if user is logged in
        if (!sessionManager.isLoggedIn() || auth.currentUser == null) {
            // Returning here skips view, receiver and fragment setup. After finish() inside
            // onCreate the activity goes straight to onDestroy, so onResume never touches the
            // unset views.
            redirectToLogin()
            return
        }
        
        // Check if user has admin role and redirect
        if (sessionManager.getUserRole() == "admin") {
            val intent = Intent(this, AdminActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from AdminActivity cannot
            // return to this employee screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }

        // Initialize views
        initializeViews()
        
        // Request notification permission and ensure channel exists
        requestNotificationPermissionIfNeeded()
        createNotificationChannelIfNeeded()

        // Register badge update receiver
        try {
            val filter = IntentFilter("com.example.epayslip.NOTIFICATIONS_BADGE_UPDATED")
            // The receiver stays registered until onDestroy. If registration fails, the badge
            // still refreshes in onResume and when the Notifications tab is opened.
            registerReceiver(badgeUpdateReceiver, filter)
        } catch (e: Exception) {
            Log.e("MainActivity", "Error registering badge receiver: ${e.message}")
        }

        // Create fragments
        createFragments()
        // Fragments must exist before the listener is attached, because onNavigationItemSelected
        // reads them and would throw on an unassigned lateinit.
        setupBottomNavigation()
        
        // Start listening for new notifications from Firebase
        startNotificationListener()
        startAutomaticPayslipSync()

        // Ensure badge reflects stored unread count on first render
        updateNotificationsBadge()

        // Target tab requested by the launching intent
        val showViewPayslips = intent.getBooleanExtra("show_view_payslips", false)
        val showNotifications = intent.getBooleanExtra("show_notifications", false)
        val showProfile = intent.getBooleanExtra("show_profile", false)
        val notificationId = intent.getStringExtra("notification_id")

        // The first true flag wins, in the order payslips, notifications, profile. If none is set,
        // Dashboard is shown. Assigning selectedItemId can also run onNavigationItemSelected, so
        // the same fragment may be put in the container twice.
        if (showViewPayslips) {
            toolbar.title = "View Payslips"
            showFragment(viewPayslipsFragment)
            bottomNavigation.selectedItemId = R.id.nav_view_payslips
        } else if (showNotifications) {
            toolbar.title = "Notifications"
            showFragment(notificationFragment)
            bottomNavigation.selectedItemId = R.id.nav_notifications
            
            // Clear unread count when opening notifications
            try {
                // The count is cleared before the badge refresh so updateNotificationsBadge sees
                // zero and removes the badge. If clearing fails, the error is ignored and the
                // badge stays.
                BadgeManager.clearUnread(this)
            } catch (e: Exception) {}
            updateNotificationsBadge()
            
            // Mark the specific notification as viewed
            if (notificationId != null) {
                // This marks only the one notification named by the launching intent. The unread
                // count was already cleared above.
                NotificationListenerService.getInstance().markNotificationAsViewed(notificationId)
                Log.d("MainActivity", "Marked notification as viewed from push: $notificationId")
            }
        } else if (showProfile) {
            toolbar.title = "Profile"
            showFragment(profileFragment)
            bottomNavigation.selectedItemId = R.id.nav_profile
        } else {
            toolbar.title = "Dashboard"
            showFragment(dashboardFragment)
            bottomNavigation.selectedItemId = R.id.nav_dashboard
        }
    }

    /**
     * Initialize UI components and setup toolbar
     */
    private fun initializeViews() {
        bottomNavigation = findViewById(R.id.bottomNavigation)
        toolbar = findViewById(R.id.toolbar)
        
        // Setup custom toolbar as action bar
        setSupportActionBar(toolbar)
    }

    /**
     * Setup bottom navigation listener
     */
    private fun setupBottomNavigation() {
        bottomNavigation.setOnNavigationItemSelectedListener(this)
    }

    /**
     * Initialize all fragment instances
     */
    private fun createFragments() {
        dashboardFragment = DashboardFragment()
        viewPayslipsFragment = ViewPayslipsFragment()
        notificationFragment = NotificationFragment()
        profileFragment = ProfileFragment()
    }

    /**
     * Show the specified fragment in the container
     */
    private fun showFragment(fragment: Fragment) {
        // The same fragment instances are reused across tab switches. commit() is applied later on
        // the main thread, not immediately.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    /**
     * Handle bottom navigation item selection
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_dashboard -> {
                toolbar.title = "Dashboard"
                showFragment(dashboardFragment)
                return true
            }
            R.id.nav_view_payslips -> {
                toolbar.title = "View Payslips"
                showFragment(viewPayslipsFragment)
                return true
            }
            R.id.nav_notifications -> {
                toolbar.title = "Notifications"
                showFragment(notificationFragment)
                // Clear unread count when opening the notifications tab
                try { BadgeManager.clearUnread(this) } catch (e: Exception) {}
                updateNotificationsBadge()
                return true
            }
            R.id.nav_profile -> {
                toolbar.title = "Profile"
                showFragment(profileFragment)
                return true
            }
        }
        // Unknown item IDs return false, so the navigation bar keeps its current selection.
        return false
    }
    
    /**
     * Show or remove the Notifications bottom navigation badge depending on the unread count
     */
    private fun updateNotificationsBadge() {
        try {
            val unreadCount = BadgeManager.getUnreadCount(this)
            // A positive count shows a dot with no number, because clearNumber() drops any count
            // set earlier. A count of zero or below removes the badge entirely instead of hiding
            // it.
            val badge = bottomNavigation.getOrCreateBadge(R.id.nav_notifications)
            if (unreadCount > 0) {
                badge.isVisible = true
                // Clear any previously set number
                try { badge.clearNumber() } catch (e: Exception) {}
            } else {
                // Remove badge completely when count is 0
                bottomNavigation.removeBadge(R.id.nav_notifications)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error updating notifications badge: ${e.message}")
        }
    }
    
    /**
     * Refresh the notification badge whenever the activity resumes
     */
    override fun onResume() {
        super.onResume()
        // Update notification badge when activity resumes
        updateNotificationsBadge()
    }

    /**
     * Ask for POST_NOTIFICATIONS on Android 13+
     */
    private fun requestNotificationPermissionIfNeeded() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                    // 1001 must match the request code handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1001
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error requesting notification permission: ${e.message}")
        }
    }

    /**
     * Create or refresh the notification channel to ensure emphasis settings
     */
    private fun createNotificationChannelIfNeeded() {
        try {
            // Once a channel exists, creating it again with the same ID only updates its name and
            // description. Importance, lights and vibration stay as first created, so changing
            // those needs a different ID.
            val channelId = "epayslip_notifications_v2"
            val name = "ePayslip Notifications (Important)"
            val desc = "Payslip updates and important announcements"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = desc
                enableLights(true)
                enableVibration(true)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        } catch (e: Exception) {
            Log.e("MainActivity", "Error creating notification channel: ${e.message}")
        }
    }
    
    /**
     * Handle permission request results
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            1001 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // An empty result array means the request was cancelled. It is treated as a
                    // denial and opens the app's notification settings.
                    if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Log.w("MainActivity", "POST_NOTIFICATIONS permission denied")
                        
                        // Guide user to app settings to enable notifications manually
                        try {
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            intent.data = Uri.parse("package:" + packageName)
                            startActivity(intent)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error opening notification settings: ${e.message}")
                        }
                    } else {
                        Log.d("MainActivity", "POST_NOTIFICATIONS permission granted")
                    }
                }
            }
        }
    }

    /**
     * Start automatic payslip download with network detection for offline viewing
     */
    private fun startAutomaticPayslipSync() {
        Log.d("MainActivity", "Starting automatic payslip sync with network detection")
        
        // Set up network change listener
        networkHelper.setOnNetworkChangeListener { isConnected ->
            if (isConnected) {
                Log.d("MainActivity", "Network connected - starting automatic payslip download")
                downloadPayslipsAutomatically()
            } else {
                Log.d("MainActivity", "Network disconnected - payslips available offline")
            }
        }
        
        // Start download if network is already available
        if (networkHelper.isNetworkAvailable()) {
            Log.d("MainActivity", "Network already available - starting immediate download")
            downloadPayslipsAutomatically()
        }
    }
    
    /**
     * Download all payslips automatically when network is available
     */
    private fun downloadPayslipsAutomatically() {
        // Each call starts both a one-off sync of all payslips and the realtime sync. The network
        // listener calls it on every reconnect, and it also runs once at start if the network is
        // already up.
        Log.d("MainActivity", "Downloading payslips automatically to local storage")
        
        // Sync all payslips to local storage
        payslipSyncService.syncAllPayslipsForUser(object : PayslipSyncService.SyncCallback {
            override fun onSyncStarted() {
                Log.d("MainActivity", "Automatic payslip download started")
            }
            
            override fun onSyncCompleted(syncedCount: Int) {
                Log.d("MainActivity", "Automatic payslip download completed. Downloaded $syncedCount payslips to local storage")
                if (dashboardFragment.isResumed) dashboardFragment.refreshFigures()
            }
            
            override fun onSyncError(error: String) {
                Log.e("MainActivity", "Automatic payslip download error: $error")
            }
        })
        
        // Start real-time sync for ongoing updates
        payslipSyncService.startAutomaticSync(object : PayslipSyncService.SyncCallback {
            override fun onSyncStarted() {
                Log.d("MainActivity", "Realtime sync started")
            }
            
            override fun onSyncCompleted(syncedCount: Int) {
                Log.d("MainActivity", "Realtime sync completed. Downloaded $syncedCount payslips to local storage")
                if (dashboardFragment.isResumed) dashboardFragment.refreshFigures()
            }
            
            override fun onSyncError(error: String) {
                Log.e("MainActivity", "Realtime sync error: $error")
            }
        })
    }
    
    /**
     * Start listening for new notifications from Firebase
     */
    private fun startNotificationListener() {
        try {
            // Get employee ID from session
            val employeeId = sessionManager.getIdNo()
            
            // A null or empty ID means no listener is started. stopListening in onDestroy still
            // runs regardless.
            if (employeeId.isNullOrEmpty()) {
                Log.w("MainActivity", "No employee ID found, cannot start notification listener")
                return
            }
            
            Log.d("MainActivity", "Starting notification listener for employee: $employeeId")
            NotificationListenerService.getInstance()
                .startListening(this, employeeId)
                
        } catch (e: Exception) {
            Log.e("MainActivity", "Error starting notification listener: ${e.message}")
        }
    }

    /**
     * Redirect to the login screen and clear the back stack
     */
    private fun redirectToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // Handle back button - if not on dashboard, go to dashboard
        if (bottomNavigation.selectedItemId != R.id.nav_dashboard) {
            // Back from any other tab returns to Dashboard first. Only Back on Dashboard falls
            // through to the default behaviour.
            bottomNavigation.selectedItemId = R.id.nav_dashboard
            toolbar.title = "Dashboard"
            showFragment(dashboardFragment)
        } else {
            // If on dashboard, perform default back action (exit app)
            super.onBackPressed()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // Clean up network helper
        networkHelper.cleanup()
        // Detach the realtime payslip listeners of startAutomaticPayslipSync
        payslipSyncService.stopAutomaticSync()
        
        // Stop notification listener
        NotificationListenerService.getInstance().stopListening()
        
        // Unregister badge update receiver
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which happens after either early return in onCreate or a failed
            // registration. That case is ignored here.
            unregisterReceiver(badgeUpdateReceiver)
        } catch (e: Exception) {
            // Receiver may already be unregistered
        }
    }
}
