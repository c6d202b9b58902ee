/*
 * Shows the signed-in user's payslips from the local SQLite store, and keeps that store in step
 * with the Firebase Realtime Database. Each load first settles the user's role and employee ID,
 * from SharedPreferences or else from the "employees/<uid>" node. Admins then see every local row
 * and other users only their own. The rows are turned into SimplePayslip items, de-duplicated and
 * sorted newest first, then passed to PayslipAdapter. Swipe-to-refresh, Clear All and the sync
 * paths use Firebase single-value reads or the listener classes, and report progress through
 * showSyncStatus.
 */
package com.example.epayslip

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject

class ViewPayslipsActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {
    private lateinit var db: FirebaseDatabase
    private lateinit var auth: FirebaseAuth
    /**
     * Internal rather than private so other classes in the module can reach the local store
     * through this activity.
     */
    internal lateinit var localDb: LocalDatabaseHelper
    private lateinit var syncService: PayslipSyncService
    
    // UI Components
    private lateinit var recyclerView: RecyclerView
    /**
     * Internal so the empty-state view can be toggled from outside the class, as showEmptyState
     * does here.
     */
    internal lateinit var emptyStateLayout: LinearLayout
    private lateinit var syncStatusLayout: LinearLayout
    private lateinit var syncStatusText: MaterialTextView
    private lateinit var syncProgressBar: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var bottomNavigation: BottomNavigationView
    
    // Payslip adapter
    internal lateinit var payslipAdapter: PayslipAdapter

    /**
     * Order matters here: db, auth and the helpers must be assigned before any load, and
     * initializeViews must run before the setup calls, because those calls dereference the
     * lateinit views. The last load runs only after the adapter exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_payslips)

        // Initialize Firebase and local database
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
        auth = FirebaseAuth.getInstance()
        localDb = LocalDatabaseHelper(this)
        syncService = PayslipSyncService(this)
        
        // Initialize UI components
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        supportActionBar?.title = "Payslip Records"

        // Refresh/Clear buttons at the right of the app bar
        run {
            // Builds a right-aligned button row for the action bar's custom view; the width and
            // height are wrap_content, so the row takes only the space of its buttons.
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.END
            val refresh = MaterialButton(this)
            refresh.text = "Refresh"
            // LayoutParams margins are in raw pixels, so marginEnd = 8 is 8 px on every screen
            // density, not 8 dp.
            refresh.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = 8 }
            // The Refresh button is created hidden and has no click listener, so only Clear All
            // shows; swipe-to-refresh is the refresh path on this screen.
            refresh.visibility = View.GONE
            val clear = MaterialButton(this)
            clear.text = "Clear All"
            clear.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            clear.setOnClickListener { showClearConfirmationDialog() }
            row.addView(refresh)
            row.addView(clear)
            // setCustomView only shows once setDisplayShowCustomEnabled(true) is also called on
            // the next line.
            supportActionBar?.setCustomView(row)
            supportActionBar?.setDisplayShowCustomEnabled(true)
        }

        // initializeViews must come first: setupRecyclerView, setupSwipeRefresh and
        // setupBottomNavigation all use the lateinit views that it assigns.
        initializeViews()
        setupRecyclerView()
        setupSwipeRefresh()
        setupBottomNavigation()
        
        // Load payslips from local storage first
        loadPayslipsFromLocalStorage()
        
        // This only writes a log line; no sync is started from onCreate.
        startBackgroundSyncService()
    }

    override fun onResume() {
        super.onResume()
        // Reload payslips from the local DB
        Log.d("ViewPayslips", "onResume: reloading local payslips")
        // Android calls onResume right after onCreate, so on first launch the local load runs
        // twice; after returning from the details screen, this call picks up any rows saved
        // meanwhile.
        loadPayslipsFromLocalStorage()
    }

    /**
     * Each ID must exist in activity_view_payslips, or findViewById returns null and the first use
     * of that lateinit view throws.
     */
    private fun initializeViews() {
        recyclerView = findViewById(R.id.payslipsRecyclerView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        syncStatusLayout = findViewById(R.id.syncStatusLayout)
        syncStatusText = findViewById(R.id.syncStatusText)
        syncProgressBar = findViewById(R.id.syncProgressBar)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        bottomNavigation = findViewById(R.id.bottomNavigation)
    }

    private fun setupRecyclerView() {
        // The click lambda sends the tapped SimplePayslip to onPayslipDetailsClicked, which opens
        // the details screen for it.
        payslipAdapter = PayslipAdapter { payslip ->
            // Navigate to payslip details
            onPayslipDetailsClicked(payslip)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = payslipAdapter
    }

    private fun setupBottomNavigation() {
        // The listener is registered before the item is selected, so the selection below is routed
        // to onNavigationItemSelected.
        bottomNavigation.setOnNavigationItemSelectedListener(this)
        bottomNavigation.selectedItemId = R.id.nav_view_payslips
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        
        // A swipe starts the refresh animation; it stops only when showSyncStatus is later called
        // with isLoading = false.
        swipeRefreshLayout.setOnRefreshListener {
            Log.d("ViewPayslips", "Swipe refresh triggered - fetching new data from database")
            refreshFromDatabase()
        }
    }

    private fun startBackgroundSyncService() {
        Log.d("ViewPayslips", "Starting background sync service for new data")
    }

    /**
     * Runs a full sync through PayslipSyncService, then attaches the realtime listener. Each
     * callback posts its view work with runOnUiThread, so the views are touched on the main thread
     * whatever thread the service calls back on.
     */
    private fun startAutomaticSync() {
        Log.d("ViewPayslips", "Starting automatic sync...")
        
        syncService.syncAllPayslipsForUser(object : PayslipSyncService.SyncCallback {
            override fun onSyncStarted() {
                Log.d("ViewPayslips", "Sync started")
                runOnUiThread {
                    showSyncStatus("Syncing payslips...", true)
                }
            }

            // After a successful sync the list is rebuilt from local storage, so the screen shows
            // what the service just wrote.
            override fun onSyncCompleted(syncedCount: Int) {
                Log.d("ViewPayslips", "Sync completed. Synced $syncedCount payslips")
                runOnUiThread {
                    showSyncStatus("Synced $syncedCount payslips", false)
                    // Refresh the display
                    loadPayslipsFromLocalStorage()
                }
            }

            // When the sync fails, the list is loaded from the remote database instead, through
            // loadPayslipsFromDatabase.
            override fun onSyncError(error: String) {
                Log.e("ViewPayslips", "Sync error: $error")
                runOnUiThread {
                    showSyncStatus("Sync error: $error", false)
                    // Fall back to database loading
                    loadPayslipsFromDatabase()
                }
            }
        })

        // Set up real-time sync listener
        setupRealtimeListener()
    }

    /**
     * Does nothing when nobody is signed in. Otherwise it watches the whole "payslips" node, so
     * any change under it, for any employee, starts a full sync; the outcome is only logged and
     * the visible list is not reloaded here.
     */
    private fun setupRealtimeListener() {
        val user = auth.currentUser
        if (user == null) return
        
        // Listen for real-time changes in payslips database
        db.reference.child("payslips").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Log.d("ViewPayslips", "Realtime update detected: ${dataSnapshot.childrenCount} payslips")
                // Sync local storage with database
                syncService.syncAllPayslipsForUser(object : PayslipSyncService.SyncCallback {
                    override fun onSyncStarted() {}
                    override fun onSyncCompleted(syncedCount: Int) {
                        Log.d("ViewPayslips", "Realtime sync completed: $syncedCount payslips")
                    }
                    override fun onSyncError(error: String) {
                        Log.e("ViewPayslips", "Realtime sync error: $error")
                    }
                })
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("ViewPayslips", "Realtime listener cancelled: ${databaseError.message}")
            }
        })
    }

    /**
     * Resolves the role and ID through two paths. If both are stored locally, it loads with no
     * network call. Otherwise it reads "employees/<uid>" once, caches the result and then loads.
     * Missing fields become "", so a record without idNo leaves a non-admin user on the empty
     * state.
     */
    internal fun loadPayslipsFromLocalStorage() {
        val user = auth.currentUser
        if (user == null) {
            Log.e("ViewPayslips", "No authenticated user")
            showEmptyState()
            return
        }

        val uid = user.uid
        Log.d("ViewPayslips", "Loading payslips from local storage for user: $uid")

        // Check for stored employee data first
        val storedEmployeeId = getStoredEmployeeId()
        val storedUserRole = getStoredUserRole()

        // Both values must be non-null to skip the network. A stored ID of "" is treated as
        // missing by getStoredEmployeeId, which then tries the session ID instead.
        if (storedEmployeeId != null && storedUserRole != null) {
            Log.d("ViewPayslips", "Using stored employee data - ID: $storedEmployeeId, Role: $storedUserRole")
            loadPayslipsWithStoredData(storedEmployeeId, storedUserRole)
            return
        }

        // Fetch user information from Firebase
        db.reference.child("employees").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(userSnapshot: DataSnapshot) {
                val userRole = userSnapshot.child("role").getValue(String::class.java) ?: ""
                val userIdNo = userSnapshot.child("idNo").getValue(String::class.java) ?: ""

                Log.d("ViewPayslips", "User role: $userRole, idNo: $userIdNo")

                // Store employee data for offline use
                storeEmployeeData(userIdNo, userRole)

                loadPayslipsWithStoredData(userIdNo, userRole)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("ViewPayslips", "Error fetching user data: ${databaseError.message}")
                // Try to use stored data as fallback
                if (storedEmployeeId != null && storedUserRole != null) {
                    Log.d("ViewPayslips", "Using stored data as fallback for offline viewing")
                    loadPayslipsWithStoredData(storedEmployeeId, storedUserRole)
                } else {
                    Log.e("ViewPayslips", "No stored data available for offline viewing")
                    showEmptyState()
                }
            }
        })
    }

    /**
     * The role check ignores case, so "Admin" and "ADMIN" both count as admin.
     */
    private fun loadPayslipsWithStoredData(userIdNo: String, userRole: String) {
        val isAdmin = userRole.lowercase() == "admin"

        // Validate employee ID for non-admin users
        if (!isAdmin && userIdNo.isEmpty()) {
            // A non-admin with an empty ID cannot be matched to any rows, so the list is cleared
            // instead of querying the local store.
            Log.e("ViewPayslips", "Regular user has no employee ID")
            showEmptyState()
            return
        }

        // Get local payslips
        val localPayslips = if (isAdmin) {
            // Admins get every local row, read straight from the SQLite table; other users get
            // only the rows the helper returns for their employee ID.
            getAllLocalPayslips()
        } else {
            localDb.getAllPayslipsForEmployee(userIdNo)
        }

        // An empty result shows the empty state; displayLocalPayslips can still end there if every
        // row is dropped.
        if (localPayslips.isNotEmpty()) {
            Log.d("ViewPayslips", "Found ${localPayslips.size} payslips in local storage")
            displayLocalPayslips(localPayslips, isAdmin)
        } else {
            Log.d("ViewPayslips", "No local payslips found")
            showEmptyState()
        }
    }

    /**
     * Saves the pair in the "ePayslipPrefs" file, which both getters and clearStoredEmployeeData
     * read; apply() writes to disk in the background and does not block the caller.
     */
    private fun storeEmployeeData(employeeId: String, userRole: String) {
        val sharedPref = getSharedPreferences("ePayslipPrefs", MODE_PRIVATE)
        val editor = sharedPref.edit()

        editor.putString("stored_employee_id", employeeId)
        editor.putString("stored_user_role", userRole)
        editor.apply()

        Log.d("ViewPayslips", "Stored employee data for offline use - ID: $employeeId, Role: $userRole")
    }

    /**
     * Returns the stored ID unless it is null or empty. In that case it asks SessionManager, and
     * any exception there gives null. Example: a stored "" and a session ID "E42" returns "E42".
     */
    private fun getStoredEmployeeId(): String? {
        val sharedPref = getSharedPreferences("ePayslipPrefs", MODE_PRIVATE)
        val storedId = sharedPref.getString("stored_employee_id", null)
        if (!storedId.isNullOrEmpty()) return storedId
        // Fall back to the session's ID when nothing usable is stored
        return try { SessionManager(this).getIdNo() } catch (_: Exception) { null }
    }

    /**
     * Unlike the ID getter, this has no fallback, so an empty stored role is returned as "".
     */
    private fun getStoredUserRole(): String? {
        val sharedPref = getSharedPreferences("ePayslipPrefs", MODE_PRIVATE)
        return sharedPref.getString("stored_user_role", null)
    }

    /**
     * Removes both cached keys, so the next local load has to fetch the role and ID from
     * "employees/<uid>" again.
     */
    private fun clearStoredEmployeeData() {
        val sharedPref = getSharedPreferences("ePayslipPrefs", MODE_PRIVATE)
        val editor = sharedPref.edit()

        editor.remove("stored_employee_id")
        editor.remove("stored_user_role")
        editor.apply()

        Log.d("ViewPayslips", "Cleared stored employee data")
    }

    /**
     * Reads the JSON text from every row of the "payslips" table, newest created_date first. A row
     * whose text is not valid JSON is logged and skipped, so the list can be shorter than the
     * table.
     */
    private fun getAllLocalPayslips(): List<JSONObject> {
        val allPayslips = mutableListOf<JSONObject>()
        val sqliteDb = localDb.readableDatabase

        val cursor = sqliteDb.query(
            "payslips",
            arrayOf("payslip_data"),
            null, null, null, null,
            "created_date DESC"
        )

        // cursor.use closes the cursor even if reading a row throws.
        cursor.use {
            while (it.moveToNext()) {
                val payslipData = it.getString(it.getColumnIndexOrThrow("payslip_data"))
                try {
                    val payslip = JSONObject(payslipData)
                    allPayslips.add(payslip)
                } catch (e: Exception) {
                    Log.e("ViewPayslips", "Error parsing local payslip data: ${e.message}")
                }
            }
        }

        sqliteDb.close()
        return allPayslips
    }

    /**
     * Maps each JSON row to a SimplePayslip. The type is read from "Type1530" and falls back to
     * "type1530". A row is kept only if it has a non-empty "_localId" and a key not seen before.
     * The rest are skipped, and any row that throws is logged and dropped.
     */
    private fun displayLocalPayslips(localPayslips: List<JSONObject>, isAdmin: Boolean) {
        Log.d("ViewPayslips", "Displaying ${localPayslips.size} local payslips")

        // Convert local payslips to SimplePayslip objects
        val allPayslips = mutableListOf<SimplePayslip>()
        // The key is idNo_month_year_type, so two rows with idNo "E1", month "3", year "2024" and
        // type "1" both give "E1_3_2024_1", and only the first one is kept.
        val seenPayslips = mutableSetOf<String>() // Track unique payslip keys

        for (payslipData in localPayslips) {
            try {
                val periodYear = payslipData.optString("periodYear", "")
                val periodMonth = payslipData.optString("periodMonth", "")
                val type1530 = payslipData.optString("Type1530", payslipData.optString("type1530", ""))
                val idNo = payslipData.optString("idNo", "")

                Log.d("ViewPayslips", "Processing local payslip: periodYear=$periodYear, periodMonth=$periodMonth, type1530=$type1530, idNo=$idNo")

                val simplePayslip = SimplePayslip(
                    id = payslipData.optString("_localId", ""),
                    periodYear = periodYear,
                    periodMonth = periodMonth,
                    type1530 = type1530,
                    idNo = idNo
                )

                // Create unique key to prevent duplicates
                val uniqueKey = "${simplePayslip.idNo}_${simplePayslip.periodMonth}_${simplePayslip.periodYear}_${simplePayslip.type1530}"

                // Since localPayslips is already in order, the first row for each key wins; for
                // the admin path that is the row with the newest created_date.
                if (simplePayslip.id.isNotEmpty() && !seenPayslips.contains(uniqueKey)) {
                    allPayslips.add(simplePayslip)
                    seenPayslips.add(uniqueKey)
                    Log.d("ViewPayslips", "Added payslip: $uniqueKey")
                } else {
                    Log.d("ViewPayslips", "Skipped payslip: $uniqueKey (duplicate or empty ID)")
                }
            } catch (e: Exception) {
                Log.e("ViewPayslips", "Error processing local payslip: ${e.message}")
            }
        }

        // Sort payslips by date (newest first)
        val sortedPayslips = allPayslips.sortedWith(
            compareByDescending<SimplePayslip> { it.periodYear.toIntOrNull() ?: 0 }
                .thenByDescending { it.periodMonth.padStart(2, '0') }
                .thenByDescending { it.type1530 }
        )

        // The sort is by year, numeric and with non-numbers as 0, then month left-padded to two
        // characters, then type, all descending. Example: "9" becomes "09" and sorts below "10",
        // so October comes before September.
        if (sortedPayslips.isNotEmpty()) {
            emptyStateLayout.visibility = View.GONE
            payslipAdapter.updatePayslips(sortedPayslips)

            Log.d("ViewPayslips", "Displayed ${sortedPayslips.size} payslips from local storage")
        } else {
            showEmptyState()
        }
    }

    /**
     * Reads the remote data in two steps: first "employees/<uid>" for the role and ID, then the
     * whole "payslips" node once. That node is handed to PayslipsDataChangeListener with the admin
     * flag and ID, and the loading status shown here stays up until a later status call replaces
     * it.
     */
    private fun loadPayslipsFromDatabase() {
        val user = auth.currentUser
        if (user == null) {
            Log.e("ViewPayslips", "No authenticated user")
            showEmptyState()
            return
        }

        val uid = user.uid
        Log.d("ViewPayslips", "Fetching payslips from database for user: $uid")
        
        // Show loading state
        showSyncStatus("Loading payslips from database...", true)

        // Fetch user information to determine role and associated idNo
        db.reference.child("employees").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(userSnapshot: DataSnapshot) {
                val userRole = userSnapshot.child("role").getValue(String::class.java) ?: ""
                val userIdNo = userSnapshot.child("idNo").getValue(String::class.java) ?: ""
                
                Log.d("ViewPayslips", "User role: $userRole, idNo: $userIdNo")

                // This is the same case-insensitive admin test as loadPayslipsWithStoredData,
                // repeated here because this path does not use the cached values.
                val isAdmin = userRole.lowercase() == "admin"
                
                // Validate employee ID for non-admin users
                if (!isAdmin && userIdNo.isEmpty()) {
                    // Ends with a non-loading status, which also stops the swipe animation, and
                    // clears the list.
                    Log.e("ViewPayslips", "Regular user has no idNo in employees collection")
                    showSyncStatus("No employee ID found for this account", false)
                    showEmptyState()
                    return
                }

                // Fetch all payslips
                db.reference.child("payslips").addListenerForSingleValueEvent(
                    PayslipsDataChangeListener(isAdmin, userIdNo, this@ViewPayslipsActivity))
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("ViewPayslips", "Error fetching user data: ${databaseError.message}")
                showEmptyState()
            }
        })
    }


    /**
     * Clears the adapter as well as showing the empty layout, so stale rows never sit behind the
     * empty message.
     */
    internal fun showEmptyState() {
        emptyStateLayout.visibility = View.VISIBLE
        payslipAdapter.updatePayslips(emptyList())
    }
    
    /**
     * Always makes the status bar visible. A non-loading call stops the swipe animation and,
     * unless the message contains "error" in any case, hides the bar after 3000 ms. So "Sync
     * error: x" stays on screen, while "Synced 5 payslips" disappears.
     */
    internal fun showSyncStatus(message: String, isLoading: Boolean) {
        syncStatusText.text = message
        syncProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        syncStatusLayout.visibility = View.VISIBLE
        
        // Stop refresh animation when loading is complete
        if (!isLoading) {
            swipeRefreshLayout.isRefreshing = false
        }
        
        // Auto-hide after 3 seconds if not loading
        if (!isLoading && !message.contains("error", ignoreCase = true)) {
            // The delayed hide is not cancelled when a newer status arrives, so it can also hide a
            // message that was posted during those 3 seconds.
            syncStatusLayout.postDelayed({
                syncStatusLayout.visibility = View.GONE
            }, 3000)
        }
    }
    
    private fun hideSyncStatus() {
        syncStatusLayout.visibility = View.GONE
    }
    
    /**
     * Starts one detail fetch for each payslip and returns at once; the saves finish later in the
     * listener callbacks. Exceptions thrown while starting a fetch are logged and that payslip is
     * skipped.
     */
    internal fun savePayslipsToLocalStorage(payslips: List<SimplePayslip>, isAdmin: Boolean) {
        Log.d("ViewPayslips", "Saving ${payslips.size} payslips to local storage")

        // Save complete payslip data to local storage
        var totalSaved = 0

        for (simplePayslip in payslips) {
            try {
                // Fetch complete payslip details from database
                fetchAndSaveCompletePayslipDetails(simplePayslip.id, simplePayslip.idNo) { success ->
                    if (success) {
                        // totalSaved is captured by every callback, so each success shows a
                        // running count. Example: with three payslips all saved, the status reads
                        // 1, then 2, then 3.
                        totalSaved++
                        Log.d("ViewPayslips", "Saved complete payslip for employee ${simplePayslip.idNo}, total: $totalSaved")
                        showSyncStatus("Downloaded and saved $totalSaved complete payslips", false)
                    }
                }

            } catch (e: Exception) {
                Log.e("ViewPayslips", "Error saving payslip to local storage: ${e.message}")
            }
        }
    }

    /**
     * Reads "payslips/<payslipId>" once; PayslipDetailsListener receives the callback to report
     * success or failure.
     */
    private fun fetchAndSaveCompletePayslipDetails(payslipId: String, employeeId: String, callback: (Boolean) -> Unit) {
        db.reference.child("payslips").child(payslipId)
            .addListenerForSingleValueEvent(PayslipDetailsListener(payslipId, employeeId, this, callback))
    }

    /**
     * Unlike clearLocalStorageAndRefresh, this leaves the local rows in place and only checks the
     * remote data.
     */
    private fun refreshFromDatabase() {
        Log.d("ViewPayslips", "Refreshing from database (keeping local storage)")
        showSyncStatus("Refreshing from database...", true)
        
        // Always check database for new payslips
        checkDatabaseAndRefresh()
    }

    /**
     * Like loadPayslipsFromDatabase, it resolves the role and ID remotely first, but then passes
     * the "payslips" node to CheckDatabaseListener. If the user read fails, it falls back to the
     * local load.
     */
    private fun checkDatabaseAndRefresh() {
        val user = auth.currentUser
        if (user == null) {
            Log.e("ViewPayslips", "No authenticated user")
            showEmptyState()
            return
        }
        
        val uid = user.uid
        Log.d("ViewPayslips", "Checking database for payslips for user: $uid")
        
        // Check if there are any payslips in database for this user
        db.reference.child("employees").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(userSnapshot: DataSnapshot) {
                val userRole = userSnapshot.child("role").getValue(String::class.java) ?: ""
                val userIdNo = userSnapshot.child("idNo").getValue(String::class.java) ?: ""
                
                Log.d("ViewPayslips", "User role: $userRole, idNo: $userIdNo")
                
                val isAdmin = userRole.lowercase() == "admin"
                
                // Validate employee ID for non-admin users
                if (!isAdmin && userIdNo.isEmpty()) {
                    // The list is left as it is here; only the status changes, and the swipe
                    // animation stops.
                    Log.e("ViewPayslips", "Regular user has no idNo in employees collection")
                    showSyncStatus("No payslips record available yet", false)
                    return
                }
                
                // Check if there are any payslips for this specific user
                db.reference.child("payslips").addListenerForSingleValueEvent(
                    CheckDatabaseListener(this@ViewPayslipsActivity, isAdmin, userIdNo))
            }
            
            // With a read error the cached or session data may still allow a local load, so that
            // is tried before giving up.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("ViewPayslips", "Error fetching user data: ${databaseError.message}")
                showSyncStatus("Error fetching user data", false)
                // Fallback to local storage
                loadPayslipsFromLocalStorage()
            }
        })
    }
    
    /**
     * Internal so other classes in the module can trigger a fresh read of "payslips" that is
     * passed to PayslipsListener.
     */
    internal fun fetchAndUpdatePayslips(isAdmin: Boolean, userIdNo: String) {
            Log.d("ViewPayslips", "Fetching payslips from database for update")
            
            db.reference.child("payslips").addListenerForSingleValueEvent(
                PayslipsListener(isAdmin, userIdNo, this))
        }
    
    /**
     * This deletes the local payslip rows but not the cached role and ID, so the reload that
     * follows still reads "employees/<uid>" and the whole "payslips" node.
     */
    private fun clearLocalStorageAndRefresh() {
        Log.d("ViewPayslips", "Clearing local storage and refreshing from database")
        
        // Clear all local storage
        localDb.clearAllPayslipData()
        
        // Show status and fetch from database
        showSyncStatus("Cleared local storage, fetching from database...", true)
        
        // Fetch fresh data from database
        loadPayslipsFromDatabase()
    }

    /**
     * Chooses the status message by the total child count of "payslips", then shows the empty
     * state in both cases; the count covers every employee, not just this user.
     */
    internal fun checkIfDatabaseHasPayslips() {
        Log.d("ViewPayslips", "Checking if database has any payslips...")
        
        db.reference.child("payslips").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val totalPayslips = dataSnapshot.childrenCount
                Log.d("ViewPayslips", "Database contains $totalPayslips payslips total")
                
                if (totalPayslips > 0) {
                    showSyncStatus("Database has $totalPayslips payslips, but none match your access level", false)
                } else {
                    showSyncStatus("No payslips found in database", false)
                }
                
                showEmptyState()
            }
            
            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("ViewPayslips", "Error checking database: ${databaseError.message}")
                showSyncStatus("Database error: ${databaseError.message}", false)
                showEmptyState()
            }
        })
    }

    // "3", "03", "March" or "mar" -> 3; anything else -> 0
    internal fun monthToNumber(month: String): Int {
        // Trimming and lowercasing first means " MARCH " and "Mar" both match.
        val m = month.trim().lowercase()
        // Numbers outside 1 to 12 give 0, so "13" and "0" both return 0 without trying the name
        // list.
        m.toIntOrNull()?.let { return if (it in 1..12) it else 0 }
        val names = listOf("january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december")
        // indexOfFirst gives -1 when nothing matches, and adding 1 turns that into 0. A
        // three-letter prefix matches, so "sep" gives 9, while "sept" matches nothing and gives 0.
        return names.indexOfFirst { it == m || it.take(3) == m } + 1
    }

    /**
     * The local rows are deleted only when the positive button is pressed; Cancel passes a null
     * listener, which just closes the dialog.
     */
    private fun showClearConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Clear All Payslips")
            .setMessage("Are you sure you want to delete all downloaded payslips? This action cannot be undone.")
            .setPositiveButton("Yes, Clear All") { _, _ ->
                clearLocalStorageAndRefresh()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Reads the whole "payslips" node once, logs the fields of at most its first three children,
     * then runs a sync with TestSyncCallback, which is given the same snapshot.
     */
    private fun testDatabaseConnection() {
        Log.d("ViewPayslips", "Testing database connection...")
        
        val user = auth.currentUser
        if (user == null) {
            Log.e("ViewPayslips", "No authenticated user for testing")
            return
        }
        
        // Try to read payslips collection
        db.reference.child("payslips").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Log.d("ViewPayslips", "Database test successful: ${dataSnapshot.childrenCount} payslips found")
                
                // Log the first few payslips for debugging
                var count = 0
                for (payslipSnapshot in dataSnapshot.children) {
                    // The loop still walks every child; the counter only limits the logging to
                    // three.
                    if (count < 3) {
                        count++
                        Log.d("ViewPayslips", "Payslip $count: ${payslipSnapshot.key}")
                        for (fieldSnapshot in payslipSnapshot.children) {
                            Log.d("ViewPayslips", "  - ${fieldSnapshot.key}: ${fieldSnapshot.value}")
                        }
                    }
                }
                
                // The status update and the sync call are wrapped in runOnUiThread, so the view
                // changes run on the main thread.
                runOnUiThread {
                    showSyncStatus("Database connected - ${dataSnapshot.childrenCount} payslips found", false)
                    // Now try the actual sync
                    syncService.syncAllPayslipsForUser(TestSyncCallback(this@ViewPayslipsActivity, dataSnapshot))
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("ViewPayslips", "Database test failed: ${databaseError.message}")
                runOnUiThread {
                    showSyncStatus("Database connection failed: ${databaseError.message}", false)
                }
            }
        })
    }


    /**
     * Returning true tells the framework the up action was handled; the up arrow then behaves like
     * the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Passes the local row ID as "payslip_id" and the employee's idNo as "employee_id";
     * PayslipDetailsActivity has to read the extras under these same keys.
     */
    private fun onPayslipDetailsClicked(payslip: SimplePayslip) {
        Log.d("ViewPayslips", "Payslip details clicked: ${payslip.id}")
        val intent = Intent(this, PayslipDetailsActivity::class.java).apply {
            putExtra("payslip_id", payslip.id)
            putExtra("employee_id", payslip.idNo)
        }
        startActivity(intent)
    }

    /**
     * Returning true marks the tapped item as selected. The dashboard item finishes this activity,
     * which returns to the screen below it in the back stack.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_dashboard -> {
                // Navigate back to dashboard
                finish()
                return true
            }
            R.id.nav_view_payslips -> {
                // Already on payslips page, just update title
                supportActionBar?.title = "View Payslips"
                return true
            }
            R.id.nav_profile -> {
                Toast.makeText(this, "Profile feature coming soon", Toast.LENGTH_SHORT).show()
                return true
            }
        }
        // Returning false leaves the previous selection in place for any item not handled above.
        return false
    }
}
