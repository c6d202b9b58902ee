/*
 * Entry screen for a signed-in non-admin employee. onCreate starts payslip syncing and then checks
 * the stored session and the Firebase user, sending the user to LoginActivity if either is
 * missing. It then starts an asynchronous role lookup that may hand off to AdminActivity, and sets
 * up the toolbar and bottom navigation. Most tabs open MainActivity with a boolean extra that says
 * which section to show. While the screen exists, a network listener starts a one-off download and
 * a realtime sync whenever the connection comes back.
 */
package com.example.epayslip

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class UserActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {
    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseDatabase
    /**
     * These helpers are set before any redirect in onCreate, so onDestroy can use networkHelper
     * even when the screen closes early.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var payslipSyncService: PayslipSyncService
    private lateinit var networkHelper: NetworkHelper
    
    /**
     * Set only in initializeViews, which an early redirect skips, so these stay uninitialized on
     * that path.
     */
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var toolbar: MaterialToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        
        auth = FirebaseAuth.getInstance()
        // Opens the database by an explicit URL. The role lookup below reads employees/<uid> from
        // this instance.
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
        sessionManager = SessionManager(this)
        payslipSyncService = PayslipSyncService(this)
        networkHelper = NetworkHelper(this)

        // Start automatic payslip sync
        startAutomaticPayslipSync()

        // The local session is checked first. The two clear-task flags empty the back stack, so
        // pressing back from the login screen cannot return here.
        if (!sessionManager.isLoggedIn()) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }

        val currentUser = auth.currentUser
        // The session claims a login but Firebase has no user, so the stale session is cleared
        // before going to login.
        if (currentUser == null) {
            sessionManager.clearSession()
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }

        // Role check
        db.reference.child("employees").child(currentUser.uid).get().addOnSuccessListener { snapshot ->
            if (snapshot != null && snapshot.exists()) {
                // The lookup completes after onCreate has returned, so views and navigation are
                // already set up by the time an admin is redirected.
                val role = snapshot.child("role").getValue(String::class.java)
                // Only the exact string "admin" redirects. A missing or different role, or a
                // missing employee record, keeps the user here.
                if (role == "admin") {
                    val intent = Intent(this, AdminActivity::class.java)
                    startActivity(intent)
                    finish()
                    return@addOnSuccessListener
                }
                
                // Store employee ID
                val employeeId = snapshot.child("idNo").getValue(String::class.java)
                // The idNo is stored only when present. A record without it leaves whatever was
                // stored before.
                if (employeeId != null) {
                    payslipSyncService.storeEmployeeId(employeeId)
                }
            }
        }

        // Must run first: setupBottomNavigation uses bottomNavigation, and
        // onNavigationItemSelected writes to toolbar.
        initializeViews()
        setupBottomNavigation()
    }

    private fun initializeViews() {
        bottomNavigation = findViewById(R.id.bottomNavigation)
        toolbar = findViewById(R.id.toolbar)
        
        setSupportActionBar(toolbar)
    }

    private fun setupBottomNavigation() {
        bottomNavigation.setOnNavigationItemSelectedListener(this)
        bottomNavigation.selectedItemId = R.id.nav_dashboard
    }

    /**
     * Returning true marks the tab as selected and unknown ids return false. The payslip,
     * notification and profile tabs start MainActivity on top of this screen without finishing it.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.nav_dashboard -> {
                // The dashboard is this screen itself, so only the title changes.
                toolbar.title = "User Dashboard"
                true
            }
            R.id.nav_view_payslips -> {
                // Navigate to MainActivity with view payslips
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("show_view_payslips", true)
                startActivity(intent)
                true
            }
            R.id.nav_notifications -> {
                // Navigate to MainActivity with notifications
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("show_notifications", true)
                startActivity(intent)
                true
            }
            R.id.nav_profile -> {
                // Navigate to MainActivity with profile
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("show_profile", true)
                startActivity(intent)
                true
            }
            else -> false
        }
    }

    /**
     * The listener is registered before the immediate check. A later reconnect then triggers
     * another download, while a disconnect only logs.
     */
    private fun startAutomaticPayslipSync() {
        Log.d("UserActivity", "Starting automatic payslip sync with network detection")
        
        // Set up network change listener
        networkHelper.setOnNetworkChangeListener { isConnected ->
            if (isConnected) {
                Log.d("UserActivity", "Network connected - starting automatic payslip download")
                downloadPayslipsAutomatically()
            } else {
                Log.d("UserActivity", "Network disconnected - payslips available offline")
            }
        }
        
        // Start automatic download if network is available
        if (networkHelper.isNetworkAvailable()) {
            Log.d("UserActivity", "Network already available - starting immediate download")
            downloadPayslipsAutomatically()
        }
    }
    
    /**
     * Starts two syncs at once, a one-off full download and a realtime update sync. Each has its
     * own callback, and both callbacks only log, so errors never reach the UI.
     */
    private fun downloadPayslipsAutomatically() {
        Log.d("UserActivity", "Downloading payslips automatically to local storage")
        payslipSyncService.syncAllPayslipsForUser(object : PayslipSyncService.SyncCallback {
            override fun onSyncStarted() {
                Log.d("UserActivity", "Automatic payslip download started")
            }
            
            override fun onSyncCompleted(syncedCount: Int) {
                Log.d("UserActivity", "Automatic payslip download completed. Downloaded $syncedCount payslips to local storage")
            }
            
            override fun onSyncError(error: String) {
                Log.e("UserActivity", "Automatic payslip download error: $error")
            }
        })
        
        // Also start real-time sync for updates
        payslipSyncService.startAutomaticSync(object : PayslipSyncService.SyncCallback {
            override fun onSyncStarted() {
                Log.d("UserActivity", "Realtime sync started")
            }
            
            override fun onSyncCompleted(syncedCount: Int) {
                Log.d("UserActivity", "Realtime sync completed. Downloaded $syncedCount payslips to local storage")
            }
            
            override fun onSyncError(error: String) {
                Log.e("UserActivity", "Realtime sync error: $error")
            }
        })
    }

    override fun onBackPressed() {
        // Adds nothing to the default back handling.
        super.onBackPressed()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Releases the network helper whose listener was registered in startAutomaticPayslipSync.
        // It is safe to call here because networkHelper is always set before any early return in
        // onCreate.
        networkHelper.cleanup()
    }
}
