/*
 * Shows the signed-in user's payslips in a pull-to-refresh list, fed from a local SQLite store and
 * from Firebase Realtime Database. The sync callbacks, refresh, resume and realtime listeners
 * write new data locally or have the sync service do so, then call loadPayslipsFromLocalStorage.
 * That method resolves the employee ID and role, reads matching rows, removes duplicates, sorts
 * them and hands them to the adapter. A separate direct-fetch path reads the payslips node, shows
 * matching records straight from the database and also saves them locally. The employee ID and
 * role cached in SharedPreferences are shared by the load, fetch and realtime paths, and onDestroy
 * detaches the Firebase listeners the fragment registered.
 */
package com.example.epayslip.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.epayslip.LocalDatabaseHelper
import com.example.epayslip.NetworkHelper
import com.example.epayslip.PayslipAdapter
import com.example.epayslip.PayslipDetailsActivity
import com.example.epayslip.PayslipSyncService
import com.example.epayslip.R
import com.example.epayslip.SessionManager
import com.example.epayslip.SimplePayslip
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject

/**
 * Helpers, views and the adapter are lateinit and assigned in onViewCreated, so calling any
 * loader, status or display method before that point throws UninitializedPropertyAccessException.
 */
class ViewPayslipsFragment : Fragment() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseDatabase
    /**
     * Handle to the SQLite payslip store, read by the local loaders and written through
     * insertOrUpdatePayslip by the download and realtime paths.
     */
    private lateinit var localDb: LocalDatabaseHelper
    /**
     * Owns both the automatic background sync and the one-off syncs started by refresh and delete;
     * its callbacks are where the fragment reloads local data.
     */
    private lateinit var syncService: PayslipSyncService
    /**
     * Consulted before refresh and before the post-delete sync to decide whether to go online at
     * all; released through cleanup in onDestroy.
     */
    private lateinit var networkHelper: NetworkHelper
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateLayout: LinearLayout
    private lateinit var syncStatusLayout: LinearLayout
    private lateinit var syncStatusText: MaterialTextView
    private lateinit var syncProgressBar: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var actionButtonsLayout: LinearLayout
    private lateinit var deleteAllButton: MaterialButton
    
    /**
     * Every display path replaces the adapter's whole list through updatePayslips, and
     * updateButtonVisibility reads its itemCount.
     */
    private lateinit var payslipAdapter: PayslipAdapter

    // Realtime listeners for auto-updating displayed payslips
    private val payslipChildListeners = mutableListOf<ChildEventListener>()
    /**
     * Kept index-aligned with payslipChildListeners: startRealtimeQueriesForEmployee appends one
     * query and its listener together, and detachRealtimeDisplayListeners zips the two lists to
     * remove each listener from the query it was added to.
     */
    private val payslipQueries = mutableListOf<Query>()
    /**
     * Set while waitForEmployeeIdAndFetch watches the employee profile for an ID; set back to null
     * when an ID arrives, on timeout, or in onDestroy, and a new wait first removes the previous
     * watcher.
     */
    private var employeeIdListener: ValueEventListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_view_payslips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        auth = FirebaseAuth.getInstance()
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
        localDb = LocalDatabaseHelper(requireContext())
        syncService = PayslipSyncService(requireContext())
        networkHelper = NetworkHelper(requireContext())

        // Views must be bound and the adapter created before the first load, because
        // loadPayslipsFromLocalStorage and updateButtonVisibility both use payslipAdapter and the
        // bound views.
        initializeViews(view)
        setupRecyclerView()
        setupSwipeRefresh()
        setupActionButtons()
        // Always load from SQLite DB on entry
        loadPayslipsFromLocalStorage()
        // Start automatic background sync and refresh UI after each sync
        syncService.startAutomaticSync(object : PayslipSyncService.SyncCallback {
            // The isAdded checks drop callbacks that arrive after the fragment has left its
            // activity, since showSyncStatus and the loader touch views and requireContext().
            override fun onSyncStarted() {
                if (!isAdded) return
                showSyncStatus("Syncing payslips...", true)
            }
            // A completed sync is the point where new rows are in SQLite, so the list is rebuilt
            // from local storage instead of from the callback's count; even a count of 0 triggers
            // the reload.
            override fun onSyncCompleted(syncedCount: Int) {
                if (!isAdded) return
                showSyncStatus("Synced $syncedCount payslip(s)", false)
                loadPayslipsFromLocalStorage()
            }
            override fun onSyncError(error: String) {
                if (!isAdded) return
                showSyncStatus("Sync error: $error", false)
            }
        })
        // Start realtime auto-updates for displayed payslips
        attachRealtimeDisplayListeners()
        
        // Manually update button visibility
        updateButtonVisibility()
        
        // Clean up any duplicate payslips that might exist
        cleanupDuplicatePayslips()
    }

    /**
     * On first display this runs after onViewCreated's own load; later it rebuilds the list
     * whenever the user comes back, for example from PayslipDetailsActivity.
     */
    override fun onResume() {
        super.onResume()
        // Always reload from DB so current user sees their records
        Log.d("ViewPayslips", "onResume: loading payslips from local storage")
        loadPayslipsFromLocalStorage()
        
        // Manually update button visibility
        updateButtonVisibility()
    }

    /**
     * Binds each lateinit view once; the rest of the fragment reads these fields without null
     * checks.
     */
    private fun initializeViews(view: View) {
        recyclerView = view.findViewById(R.id.payslipsRecyclerView)
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout)
        syncStatusLayout = view.findViewById(R.id.syncStatusLayout)
        syncStatusText = view.findViewById(R.id.syncStatusText)
        syncProgressBar = view.findViewById(R.id.syncProgressBar)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        actionButtonsLayout = view.findViewById(R.id.actionButtonsLayout)
        deleteAllButton = view.findViewById(R.id.deleteAllButton)
    }

    private fun setupRecyclerView() {
        // The adapter reports taps through this lambda; the items it shows are replaced wholesale
        // by the display methods.
        payslipAdapter = PayslipAdapter { payslip ->
            // Handle details button click - open Payslip Details screen
            onPayslipDetailsClicked(payslip)
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = payslipAdapter
    }

    /**
     * The details screen receives the payslip ID under 'payslip_id' and the employee ID under
     * 'employee_id'. A payslip with an empty id, which displayLocalPayslips produces when a record
     * has none of its ID fields and the database path produces for a null key, is stopped here
     * with a toast instead of starting the activity.
     */
    private fun onPayslipDetailsClicked(payslip: SimplePayslip) {
        // Open Payslip Details activity by ID
        Log.d("ViewPayslips", "Payslip clicked - ID: '${payslip.id}', Employee ID: '${payslip.idNo}'")
        Log.d("ViewPayslips", "Payslip details - Period: ${payslip.periodMonth} ${payslip.periodYear}, Type: ${payslip.type1530}")
        
        if (payslip.id.isEmpty()) {
            Log.e("ViewPayslips", "ERROR: Payslip ID is empty! Cannot open details.")
            Toast.makeText(requireContext(), "Error: Payslip ID is missing", Toast.LENGTH_SHORT).show()
            return
        }
        
        val intent = Intent(requireContext(), PayslipDetailsActivity::class.java).apply {
            putExtra("payslip_id", payslip.id)
            putExtra("employee_id", payslip.idNo)
        }
        Log.d("ViewPayslips", "Starting PayslipDetailsActivity with payslip_id: '${payslip.id}' and employee_id: '${payslip.idNo}'")
        startActivity(intent)
    }

    private fun setupSwipeRefresh() {
        // Four built-in colours cycle in the pull-to-refresh spinner; showSyncStatus stops the
        // spinner whenever it is called with isLoading false.
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        
        // Each branch of refreshPayslips ends in a non-loading showSyncStatus call, which is what
        // stops the spinner started by this pull.
        swipeRefreshLayout.setOnRefreshListener {
            refreshPayslips()
        }
    }

    private fun setupActionButtons() {
        deleteAllButton.setOnClickListener {
            showDeleteConfirmationDialog()
        }
    }

    /**
     * Records are deleted only through the positive button; Cancel passes a null listener, which
     * just dismisses the dialog.
     */
    private fun showDeleteConfirmationDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("🗑️ Delete All Records")
            .setMessage("Are you sure you want to delete all payslip records from local storage? This action cannot be undone.")
            .setPositiveButton("Delete All") { _, _ ->
                deleteAllRecords()
            }
            .setNegativeButton("Cancel", null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Clears local payslip storage through the sync service, then empties the list and, when
     * online, starts a fresh sync so the user's payslips are downloaded again. A false result
     * leaves the list untouched and shows a retry toast; an exception thrown by the clear or by
     * the UI updates is caught and its message toasted.
     */
    private fun deleteAllRecords() {
        Log.d("ViewPayslips", "Deleting all payslip records from local storage")
        
        try {
            // Clear all data from the payslip database
            val success = syncService.clearAllPayslipData()
            
            if (success) {
                Log.d("ViewPayslips", "Successfully deleted all payslip records")
                
                // Clear the adapter
                payslipAdapter.updatePayslips(emptyList())
                
                // Show empty state
                showEmptyState()
                
                // Update button visibility
                updateButtonVisibility()
                
                // Show success message
                showSyncStatus("All payslip records deleted successfully", false)
                Toast.makeText(requireContext(), "All payslip records deleted successfully", Toast.LENGTH_LONG).show()
                
                // Post-delete: only fetch when online; otherwise remain offline
                if (networkHelper.isNetworkAvailable()) {
                    Log.d("ViewPayslips", "Post-delete: triggering immediate sync")
                    // Completion reloads from local storage, which was emptied just before this
                    // sync started, so the list then shows what has been stored since the clear.
                    syncService.syncPayslipsForCurrentUser(object : PayslipSyncService.SyncCallback {
                        override fun onSyncStarted() { showSyncStatus("Syncing payslips...", true) }
                        override fun onSyncCompleted(syncedCount: Int) {
                            showSyncStatus("Synced $syncedCount payslip(s)", false)
                            loadPayslipsFromLocalStorage()
                        }
                        override fun onSyncError(error: String) {
                            showSyncStatus("Sync error: $error", false)
                        }
                    })
                }
            } else {
                Log.e("ViewPayslips", "Failed to delete payslip records")
                Toast.makeText(requireContext(), "Failed to delete records. Please try again.", Toast.LENGTH_LONG).show()
            }
            
        } catch (e: Exception) {
            Log.e("ViewPayslips", "Error deleting payslip records: ${e.message}")
            Toast.makeText(requireContext(), "Error deleting records: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * hasData and itemCount feed the log line; the delete button and its layout are made visible
     * whatever the count, so deleting stays reachable on an empty list.
     */
    private fun updateButtonVisibility() {
        val hasData = payslipAdapter.itemCount > 0
        Log.d("ViewPayslips", "Updating button visibility - hasData: $hasData, itemCount: ${payslipAdapter.itemCount}")
        
        // Always show the delete button
        deleteAllButton.visibility = View.VISIBLE
        actionButtonsLayout.visibility = View.VISIBLE
        
        Log.d("ViewPayslips", "Delete button is now visible")
    }


    /**
     * Shows the loading status before calling the sync service, so the message is up even before
     * onSyncStarted arrives. Completion reports the count and reloads local data; an error message
     * starting with 'Error:' contains 'error' and so stays for 5000 ms, and the current list is
     * left as it is.
     */
    private fun fetchOnlineAndDownloadPayslips() {
        Log.d("ViewPayslips", "Fetching payslips online first, then downloading to local storage")
        showSyncStatus("Fetching payslips online...", true)
        
        // First fetch from database and download to local storage
        syncService.syncPayslipsForCurrentUser(object : PayslipSyncService.SyncCallback {
            override fun onSyncStarted() {
                showSyncStatus("Fetching payslips online...", true)
            }
            
            override fun onSyncCompleted(syncedCount: Int) {
                showSyncStatus("Downloaded $syncedCount payslip(s) to local", false)
                loadPayslipsFromLocalStorage()
            }
            
            override fun onSyncError(error: String) {
                showSyncStatus("Error: $error", false)
            }
        })
    }

    /**
     * Reads the signed-in user's employee profile once, resolves the ID through extractEmployeeId,
     * caches ID and role, then fetches payslips. If the profile exists but has no usable ID,
     * control passes to waitForEmployeeIdAndFetch; a missing profile or a failed read ends in an
     * error status and an empty list.
     */
    private fun loadPayslipsFromDatabase() {
        val user = auth.currentUser
        if (user == null) {
            Log.e("ViewPayslips", "No authenticated user")
            showEmptyState()
            return
        }

        val currentUserId = user.uid
        val currentUserEmail = user.email
        Log.d("ViewPayslips", "Fetching payslips online from database for user: $currentUserId")
        Log.d("ViewPayslips", "User email: $currentUserEmail")

        showSyncStatus("Fetching payslips online...", true)

        db.reference.child("employees").child(currentUserId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(userSnapshot: DataSnapshot) {
                    Log.d("ViewPayslips", "Employee data snapshot exists: ${userSnapshot.exists()}")
                    Log.d("ViewPayslips", "Employee data has children: ${userSnapshot.hasChildren()}")
                    Log.d("ViewPayslips", "Employee data children count: ${userSnapshot.childrenCount}")
                    
                    // exists() is false when nothing is stored under employees/<uid>, which is
                    // reported as a missing profile rather than as an empty ID.
                    if (userSnapshot.exists()) {
                        // Print all available keys for debugging
                        val keys = userSnapshot.children.mapNotNull { it.key }
                        Log.d("ViewPayslips", "Available employee keys: $keys")
                        
                        // Get employee data
                        val role = userSnapshot.child("role").getValue(String::class.java) ?: ""
                        
                        // Try multiple possible employee ID field names
                        val employeeId = extractEmployeeId(userSnapshot)
                        
                        Log.d("ViewPayslips", "Raw employee data - role: '$role', idNo: '$employeeId'")
                        
                        // An empty result means neither idNo nor any fallback field held a
                        // non-blank value; returning here hands over to a live listener instead of
                        // caching an empty ID.
                        if (employeeId.isEmpty()) {
                            Log.w("ViewPayslips", "Employee ID empty; will wait briefly for it to appear then fetch")
                            waitForEmployeeIdAndFetch(currentUserId)
                            return
                        }
                        
                        // Store employee data for offline use
                        storeEmployeeData(employeeId, role)
                        
                        // Now fetch payslips from database
                        fetchPayslipsFromDatabase(employeeId, role)
                    } else {
                        Log.e("ViewPayslips", "No employee data found for user: $currentUserId")
                        showSyncStatus("Error: Employee profile not found", false)
                        showEmptyState()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("ViewPayslips", "Error fetching user data: ${databaseError.message}")
                    Log.e("ViewPayslips", "Error code: ${databaseError.code}")
                    showSyncStatus("Error fetching user data: ${databaseError.message}", false)
                    showEmptyState()
                }
            })
    }

    /**
     * Watches employees/<userId> with a persistent listener until extractEmployeeId finds a value,
     * then caches it, fetches payslips and detaches. A 15000 ms timeout on the main looper ends
     * the wait with an error status and an empty list if no ID appears.
     */
    private fun waitForEmployeeIdAndFetch(userId: String) {
        // Remove any previous listener
        employeeIdListener?.let {
            db.reference.child("employees").child(userId).removeEventListener(it)
            employeeIdListener = null
        }
        val ref = db.reference.child("employees").child(userId)
        val handler = Handler(Looper.getMainLooper())
        val timeout = Runnable {
            Log.w("ViewPayslips", "Timed out waiting for employee ID")
            showSyncStatus("Error: Employee ID not found in your profile", false)
            showEmptyState()
            employeeIdListener?.let { ref.removeEventListener(it) }
            employeeIdListener = null
        }
        // The timeout is posted before the listener is added; a value listener is called with the
        // current data right after registration, so a profile that already holds an ID cancels the
        // timeout at once.
        handler.postDelayed(timeout, 15000)
        employeeIdListener = object : ValueEventListener {
            // Called with the current data and then on each change; snapshots still without an ID
            // are ignored and the wait continues until the timeout fires.
            override fun onDataChange(snapshot: DataSnapshot) {
                val role = snapshot.child("role").getValue(String::class.java) ?: ""
                val employeeId = extractEmployeeId(snapshot)
                if (employeeId.isNotEmpty()) {
                    // Cancelling the timeout before fetching keeps it from later showing an error
                    // and clearing the list over a successful result.
                    handler.removeCallbacks(timeout)
                    Log.d("ViewPayslips", "Employee ID became available; proceeding to fetch payslips")
                    storeEmployeeData(employeeId, role)
                    fetchPayslipsFromDatabase(employeeId, role)
                    // detach listener
                    employeeIdListener?.let { ref.removeEventListener(it) }
                    employeeIdListener = null
                }
            }
            // A cancelled read stops the timeout and reports the Firebase message; the empty state
            // is not shown on this path.
            override fun onCancelled(error: DatabaseError) {
                handler.removeCallbacks(timeout)
                Log.e("ViewPayslips", "Employee ID wait cancelled: ${error.message}")
                showSyncStatus("Error: ${error.message}", false)
            }
        }
        ref.addValueEventListener(employeeIdListener!!)
    }

    /**
     * Reads the whole payslips node once and filters it on the device: admins keep every record,
     * others keep records whose resolved employee ID passes isSameEmployeeId. Each kept record is
     * turned into a SimplePayslip for display and also passed to downloadPayslipsToLocalStorage.
     */
    private fun fetchPayslipsFromDatabase(employeeId: String, userRole: String) {
        // The role is lowercased before comparing, so 'Admin' and 'ADMIN' also count as admin.
        val isAdmin = userRole.lowercase() == "admin"
        
        Log.d("ViewPayslips", "Fetching payslips from database - Employee ID: '$employeeId', Role: '$userRole', Is Admin: $isAdmin")

        // Admins continue with an empty ID because they are not filtered by it; a regular user
        // with an empty ID stops here with the empty state.
        if (!isAdmin && employeeId.isEmpty()) {
            Log.e("ViewPayslips", "Regular user has no employee ID")
            showEmptyState()
            return
        }

        val payslipsRef = db.reference.child("payslips")

        payslipsRef.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    Log.d("ViewPayslips", "Payslips snapshot exists: ${snapshot.exists()}")
                    Log.d("ViewPayslips", "Payslips snapshot has children: ${snapshot.hasChildren()}")
                    Log.d("ViewPayslips", "Payslips snapshot children count: ${snapshot.childrenCount}")
                    
                    val userPayslips = mutableListOf<SimplePayslip>()
                    
                    for (payslipSnapshot in snapshot.children) {
                        // Children that are not key-value maps, such as a bare string or number
                        // stored directly under payslips, are skipped.
                        val payslipData = payslipSnapshot.value as? Map<String, Any?> ?: continue
                        
                        val payslipEmployeeId = resolvePayslipEmployeeId(payslipData)
                        
                        Log.d("ViewPayslips", "Payslip from ${payslipSnapshot.key}: idNo = '$payslipEmployeeId'")
                        
                        // Check if this payslip belongs to the current user or if admin is checking
                        if (isAdmin || isSameEmployeeId(payslipEmployeeId, employeeId)) {
                            // The Firebase key becomes the SimplePayslip id and each missing field
                            // becomes an empty string; the type is read from 'Type1530' with a
                            // capital T.
                            val id = payslipSnapshot.key ?: ""
                            val periodYear = payslipData["periodYear"]?.toString() ?: ""
                            val periodMonth = payslipData["periodMonth"]?.toString() ?: ""
                            val type1530 = payslipData["Type1530"]?.toString() ?: ""
                            val employeeName = payslipData["employeeName"]?.toString() ?: ""
                            val grossPay = payslipData["grossPay"]?.toString() ?: ""
                            val netPay = payslipData["netPay"]?.toString() ?: ""
                            val createdDate = payslipData["createdDate"]?.toString() ?: ""
                            
                            val simplePayslip = SimplePayslip(
                                id = id,
                                periodYear = periodYear,
                                periodMonth = periodMonth,
                                type1530 = type1530,
                                idNo = payslipEmployeeId,
                                employeeName = employeeName,
                                grossPay = grossPay,
                                netPay = netPay,
                                createdDate = createdDate
                            )
                            
                            // JSONObject(payslipData) holds only the record's fields, not its
                            // Firebase key, so downloadPayslipsToLocalStorage stores it only if
                            // the record itself carries an 'id' or '_localId' field. It is called
                            // once per match, so the status line ends up reporting 1 or 0 for the
                            // last matching record.
                            userPayslips.add(simplePayslip)
                            
                            // Download to local storage
                            downloadPayslipsToLocalStorage(listOf(JSONObject(payslipData)), payslipEmployeeId)
                        }
                    }

                    // displayPayslipsFromDatabase deduplicates and sorts; with no matches the list
                    // is cleared instead.
                    if (userPayslips.isNotEmpty()) {
                        Log.d("ViewPayslips", "Found ${userPayslips.size} payslips from database")
                        displayPayslipsFromDatabase(userPayslips)
                    } else {
                        Log.d("ViewPayslips", "No payslips found for employee: $employeeId")
                        showEmptyState()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("ViewPayslips", "Error fetching payslips: ${databaseError.message}")
                    Log.e("ViewPayslips", "Error code: ${databaseError.code}")
                    showSyncStatus("Error fetching payslips: ${databaseError.message}", false)
                    showEmptyState()
                }
            }
        )
    }

    /**
     * Sends six independent equality queries, one per alternative field name, and handles each
     * answer as it arrives. A field that returns matching records calls
     * displayPayslipsFromDatabase, which replaces the whole list, so the last field to answer with
     * matches decides what is shown. The empty state appears only once all six have answered and
     * none returned any record.
     */
    internal fun tryAlternativeEmployeeIdFields(employeeId: String, userRole: String) {
        Log.d("ViewPayslips", "Trying alternative field names for employee ID: '$employeeId'")
        
        val alternativeFields = listOf("employeeId", "employee_id", "empId", "emp_id", "employeeNumber", "employee_number")
        
        // Both counters are shared by the six callbacks; Firebase runs listener callbacks on the
        // main thread, so the increments do not interleave.
        var fieldsChecked = 0
        var foundCount = 0
        
        for (field in alternativeFields) {
            Log.d("ViewPayslips", "Trying field: '$field'")
            // equalTo compares the stored value exactly, so a record holding '0042' is not
            // returned for '42'; the later isSameEmployeeId check can only narrow what the query
            // returned.
            db.reference.child("payslips").orderByChild(field).equalTo(employeeId)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Counted before anything else so the completion test below sees this
                        // answer. Example: five empty answers plus one error give fieldsChecked 6
                        // and foundCount 0, so the list is cleared.
                        fieldsChecked++
                        Log.d("ViewPayslips", "Field '$field': Found ${snapshot.childrenCount} records")
                        
                        if (snapshot.exists() && snapshot.hasChildren()) {
                            // A field counts as found as soon as its query returns any child, even
                            // if none pass the isSameEmployeeId check, and the empty state is then
                            // not shown from this method.
                            foundCount++
                            Log.d("ViewPayslips", "Found payslips with field '$field'!")
                            
                            // Process the payslips found with this field
                            val userPayslips = mutableListOf<SimplePayslip>()
                            
                            for (payslipSnapshot in snapshot.children) {
                                val payslipData = payslipSnapshot.value as? Map<String, Any?> ?: continue

                                val payslipEmployeeId = resolvePayslipEmployeeId(payslipData)

                                // The record's resolved ID can differ from the field that matched.
                                // Example: a query on employeeId '42' returns a record whose idNo
                                // is '77'; resolvePayslipEmployeeId prefers idNo, returns '77',
                                // and the record is dropped.
                                if (isSameEmployeeId(payslipEmployeeId, employeeId)) {
                                    val id = payslipSnapshot.key ?: ""
                                    val periodYear = payslipData["periodYear"]?.toString() ?: ""
                                    val periodMonth = payslipData["periodMonth"]?.toString() ?: ""
                                    val type1530 = payslipData["Type1530"]?.toString() ?: ""
                                    val employeeName = payslipData["employeeName"]?.toString() ?: ""
                                    val grossPay = payslipData["grossPay"]?.toString() ?: ""
                                    val netPay = payslipData["netPay"]?.toString() ?: ""
                                    val createdDate = payslipData["createdDate"]?.toString() ?: ""
                                    
                                    val simplePayslip = SimplePayslip(
                                        id = id,
                                        periodYear = periodYear,
                                        periodMonth = periodMonth,
                                        type1530 = type1530,
                                        idNo = payslipEmployeeId,
                                                                        employeeName = employeeName,
                                                                        grossPay = grossPay,
                                                                        netPay = netPay,
                                                                        createdDate = createdDate
                                                                    )
                                                                    
                                                                    userPayslips.add(simplePayslip)
                                                                    
                                                                    // Download to local storage
                                                                    downloadPayslipsToLocalStorage(listOf(JSONObject(payslipData)), payslipEmployeeId)
                                                                }
                                                            }
                            
                            if (userPayslips.isNotEmpty()) {
                                Log.d("ViewPayslips", "Found ${userPayslips.size} payslips from alternative field '$field'")
                                displayPayslipsFromDatabase(userPayslips)
                            }
                        }
                        
                        // If we've checked all fields and found nothing, show empty state
                        if (fieldsChecked == alternativeFields.size && foundCount == 0) {
                            Log.d("ViewPayslips", "No payslips found in any field, showing empty state")
                            showEmptyState()
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        fieldsChecked++
                        Log.e("ViewPayslips", "Error checking field '$field': ${databaseError.message}")
                        
                        // If we've checked all fields and found nothing, show empty state
                        if (fieldsChecked == alternativeFields.size && foundCount == 0) {
                            Log.d("ViewPayslips", "No payslips found in any field, showing empty state")
                            showEmptyState()
                        }
                    }
                })
        }
    }

    /**
     * Upserts each JSON payslip into SQLite under an ID taken from '_localId', else 'id'; records
     * with neither are skipped with a warning. The employee ID comes from '_employeeId', then
     * 'idNo', then the caller's employeeId, and a missing createdDate becomes the current time in
     * milliseconds. A failure on one record is logged and the loop moves on; the final status
     * reports how many were written.
     */
    internal fun downloadPayslipsToLocalStorage(payslips: List<JSONObject>, employeeId: String) {
        Log.d("ViewPayslips", "Downloading ${payslips.size} payslips to local storage")
        
        var downloadedCount = 0
        payslips.forEach { payslipData ->
            try {
                // Extract payslip ID properly - check both _localId and id fields
                val payslipId = payslipData.optString("_localId", payslipData.optString("id", ""))
                val payslipEmployeeId = payslipData.optString("_employeeId", payslipData.optString("idNo", employeeId))
                val createdDate = payslipData.optString("createdDate", System.currentTimeMillis().toString())
                
                if (payslipId.isNotEmpty()) {
                    // Download to local storage using the local database helper
                    localDb.insertOrUpdatePayslip(payslipId, payslipEmployeeId, payslipData, createdDate)
                    downloadedCount++
                    Log.d("ViewPayslips", "Downloaded payslip: $payslipId for employee: $payslipEmployeeId")
                } else {
                    Log.w("ViewPayslips", "Skipping payslip with empty ID")
                }
            } catch (e: Exception) {
                Log.e("ViewPayslips", "Error downloading payslip to local storage: ${e.message}")
            }
        }
        
        Log.d("ViewPayslips", "Successfully downloaded $downloadedCount payslips to local storage")
        showSyncStatus("Downloaded $downloadedCount payslips to local storage", false)
    }

    /**
     * Keeps the first payslip for each employee, period and type key, sorts the rest, and replaces
     * the adapter contents. Example: two records with idNo '42', the same periodYear and
     * periodMonth and Type1530 '15' share the key '42_<year>_<month>_15', so only the earlier one
     * in the input survives, whatever their Firebase keys.
     */
    internal fun displayPayslipsFromDatabase(payslips: List<SimplePayslip>) {
        Log.d("ViewPayslips", "Displaying ${payslips.size} payslips from database")
        
        // Enhanced duplicate prevention for database payslips
        val seenKeys = mutableSetOf<String>()
        val uniquePayslips = mutableListOf<SimplePayslip>()
        
        for (payslip in payslips) {
            // Create a unique key for each payslip based on employee + period + type
            val uniqueKey = "${payslip.idNo}_${payslip.periodYear}_${payslip.periodMonth}_${payslip.type1530}"
            
            if (!seenKeys.contains(uniqueKey)) {
                seenKeys.add(uniqueKey)
                uniquePayslips.add(payslip)
            }
        }
        
        Log.d("ViewPayslips", "After enhanced duplicate filtering: ${uniquePayslips.size} unique payslips from database")
        
        // The order comes from three comparators, each constructed around the next one in the
        // chain.
        val sortedPayslips = uniquePayslips.sortedWith(
            DatabasePayslipsType1530DescendingComparator(DatabasePayslipsMonthDescendingComparator(DatabasePayslipsYearDescendingComparator()))
        )

        if (sortedPayslips.isNotEmpty()) {
            emptyStateLayout.visibility = View.GONE
            payslipAdapter.updatePayslips(sortedPayslips)
            Log.d("ViewPayslips", "Displayed ${sortedPayslips.size} unique payslips from database")
        } else {
            showEmptyState()
        }
        
        // Update button visibility
        updateButtonVisibility()
    }

    /**
     * IDs match when equal as given, or when equal after trimming whitespace and stripping leading
     * zeros. Example: '00042' and ' 42' both become '42' and match, while '420' and '42' do not;
     * '0' and '000' both reduce to an empty string and so match each other.
     */
    internal fun isSameEmployeeId(payslipEmployeeId: String, targetEmployeeId: String): Boolean {
        if (payslipEmployeeId == targetEmployeeId) return true
        return payslipEmployeeId.trim().trimStart('0') == targetEmployeeId.trim().trimStart('0')
    }

    /**
     * Central reload used by the sync callbacks, refresh, resume and the realtime listeners. With
     * both a cached employee ID and role it goes straight to SQLite; otherwise it reads the
     * profile's idNo and role once, caches them and then queries SQLite, so the list waits on that
     * read. A signed-out user gets the empty state.
     */
    private fun loadPayslipsFromLocalStorage() {
        val user = auth.currentUser
        if (user == null) {
            Log.e("ViewPayslips", "No authenticated user")
            showEmptyState()
            return
        }

        val currentUserId = user.uid
        Log.d("ViewPayslips", "Loading payslips from local storage for user: $currentUserId")

        // First try to get stored employee data for offline use
        val storedEmployeeId = getStoredEmployeeId()
        val storedUserRole = getStoredUserRole()
        
        Log.d("ViewPayslips", "Stored employee data - ID: '$storedEmployeeId', Role: '$storedUserRole'")
        
        // Both values are required; a role cached without an ID, or an ID without a role, still
        // triggers the profile read. The ID may come from SessionManager when the preference is
        // empty.
        if (storedEmployeeId != null && storedUserRole != null) {
            // Use stored data for offline viewing
            Log.d("ViewPayslips", "Using stored employee data - ID: '$storedEmployeeId', Role: '$storedUserRole'")
            loadPayslipsWithStoredData(storedEmployeeId, storedUserRole)
        } else {
            // Try to fetch user data if online, otherwise show empty state
            db.reference.child("employees").child(currentUserId)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(userSnapshot: DataSnapshot) {
                        val userRole = userSnapshot.child("role").getValue(String::class.java) ?: ""
                        // Only idNo is read here, not the fallback fields extractEmployeeId tries;
                        // an absent idNo gives an empty string, which makes storeEmployeeData
                        // remove the cached ID.
                        val employeeId = userSnapshot.child("idNo").getValue(String::class.java) ?: ""
                        
                        Log.d("ViewPayslips", "User role: $userRole, idNo: $employeeId")
                        
                        // Store employee data for offline use
                        storeEmployeeData(employeeId, userRole)
                        
                        // With an empty ID a non-admin ends in the empty state inside
                        // loadPayslipsWithStoredData, while an admin still sees every local row.
                        loadPayslipsWithStoredData(employeeId, userRole)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e("ViewPayslips", "Error fetching user data: ${databaseError.message}")
                        
                        // If offline, try to use stored data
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
    }
    
    /**
     * Picks the SQLite query by role: admins get every row through getAllLocalPayslips, others get
     * the rows for their employee ID from localDb. A non-empty result goes to
     * displayLocalPayslips; an empty one shows the empty state with the hint to go online.
     */
    private fun loadPayslipsWithStoredData(employeeId: String, userRole: String) {
        val isAdmin = userRole.lowercase() == "admin"
        
        Log.d("ViewPayslips", "Loading payslips - Employee ID: $employeeId, Role: $userRole, Is Admin: $isAdmin")

        if (!isAdmin && employeeId.isEmpty()) {
            Log.e("ViewPayslips", "Regular user has no employee ID")
            showEmptyState()
            return
        }
        
        val allLocalPayslips: List<JSONObject> = if (isAdmin) {
            // For admin users, get all payslips from local storage
            Log.d("ViewPayslips", "Loading all payslips for admin")
            getAllLocalPayslips()
        } else {
            // For regular users, get only their payslips
            Log.d("ViewPayslips", "Loading payslips for employee: $employeeId")
            localDb.getAllPayslipsForEmployee(employeeId)
        }
        
        Log.d("ViewPayslips", "Retrieved ${allLocalPayslips.size} payslips from local storage")
        
        if (allLocalPayslips.isNotEmpty()) {
            Log.d("ViewPayslips", "Found ${allLocalPayslips.size} payslips in local storage")
            displayLocalPayslips(allLocalPayslips, isAdmin)
        } else {
            Log.d("ViewPayslips", "No local payslips found - showing empty state with fetch option")
            showEmptyStateWithFetchOption()
        }
    }
    
    /**
     * Caches the employee ID and role in the 'ePayslipPrefs' preferences. An empty ID removes the
     * key, but the role is written even when empty, so an empty role still counts as present on
     * the next load. Without a context or activity the call returns silently; apply() writes to
     * disk later, but reads in this process see the new values at once.
     */
    private fun storeEmployeeData(employeeId: String, userRole: String) {
        // Store employee data in SharedPreferences for offline use
        val context = this.context ?: this.activity ?: return
        val prefs = context.getSharedPreferences("ePayslipPrefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        if (employeeId.isNotEmpty()) {
            editor.putString("stored_employee_id", employeeId)
        } else {
            // Remove stale value so we don't auto-fill from session fallback
            editor.remove("stored_employee_id")
        }
        editor.putString("stored_user_role", userRole)
        editor.apply()
        
        Log.d("ViewPayslips", "Stored employee data for offline use - ID: $employeeId, Role: $userRole")
    }
    
    /**
     * Returns the first non-blank value among idNo and the fallback fields of a profile snapshot,
     * trimmed, or an empty string. Values are converted with toString, so a number Firebase
     * returns as the Long 42 becomes '42'.
     */
    private fun extractEmployeeId(snapshot: DataSnapshot): String {
        val idNo = snapshot.child("idNo").value?.toString()?.trim().orEmpty()
        if (idNo.isNotEmpty()) return idNo

        val fallbackFields = listOf(
            "employeeId",
            "employee_id",
            "empId",
            "emp_id",
            "IDNo",
            "id",
            "employeeNumber",
            "employee_number"
        )

        for (field in fallbackFields) {
            val value = snapshot.child(field).value?.toString()?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return ""
    }

    /**
     * Same lookup order as extractEmployeeId but over a payslip's field map. Example: with idNo '
     * ' and employee_id ' 007 ', the blank idNo is skipped and '007' is returned; a map with none
     * of the fields yields an empty string, which isSameEmployeeId still matches against another
     * empty or all-zero ID.
     */
    internal fun resolvePayslipEmployeeId(data: Map<String, Any?>): String {
        val idNo = data["idNo"]?.toString()?.trim().orEmpty()
        if (idNo.isNotEmpty()) return idNo

        val fallbackFields = listOf(
            "employeeId",
            "employee_id",
            "empId",
            "emp_id",
            "IDNo",
            "id",
            "employeeNumber",
            "employee_number"
        )

        for (field in fallbackFields) {
            val value = data[field]?.toString()?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return ""
    }
    
    /**
     * Prefers the cached preference; if it is absent or empty, asks SessionManager for its idNo,
     * and an exception there gives null. Because of this fallback an ID can come back even after
     * storeEmployeeData removed the preference.
     */
    private fun getStoredEmployeeId(): String? {
        // Get stored employee ID from SharedPreferences
        val context = this.context ?: this.activity ?: return null
        val prefs = context.getSharedPreferences("ePayslipPrefs", Context.MODE_PRIVATE)
        val fromPrefs = prefs.getString("stored_employee_id", null)
        if (!fromPrefs.isNullOrEmpty()) return fromPrefs
        // Fallback: session manager
        return try {
            val session = SessionManager(context)
            session.getIdNo()
        } catch (e: Exception) {
            Log.e("ViewPayslips", "Error getting employee ID fallback: ${e.message}")
            null
        }
    }
    
    /**
     * Returns null when no role was ever stored or no context is available; an empty stored role
     * comes back as an empty string.
     */
    private fun getStoredUserRole(): String? {
        // Get stored user role from SharedPreferences
        val context = this.context ?: this.activity ?: return null
        val prefs = context.getSharedPreferences("ePayslipPrefs", Context.MODE_PRIVATE)
        return prefs.getString("stored_user_role", null)
    }
    
    
    
    /**
     * Reads every row of the 'payslips' table newest created_date first, parses each payslip_data
     * value as JSON and adds the row's id under '_localId', the field displayLocalPayslips tries
     * first for an ID. Rows whose JSON does not parse are logged and skipped; the cursor is closed
     * by use and the database handle after the loop.
     */
    private fun getAllLocalPayslips(): List<JSONObject> {
        val payslips = mutableListOf<JSONObject>()
        val sqliteDb = localDb.readableDatabase
        
        sqliteDb.query(
            "payslips",
            arrayOf("id", "payslip_data"),
            null,
            null,
            null,
            null,
            "created_date DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val payslipId = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                val payslipJsonString = cursor.getString(cursor.getColumnIndexOrThrow("payslip_data"))
                try {
                    val payslipJsonObject = JSONObject(payslipJsonString)
                    payslipJsonObject.put("_localId", payslipId)
                    payslips.add(payslipJsonObject)
                    Log.d("ViewPayslips", "Added payslip with ID: $payslipId")
                } catch (e: Exception) {
                    Log.e("ViewPayslips", "Error parsing local payslip data: ${e.message}")
                }
            }
        }
        sqliteDb.close()
        return payslips
    }

    /**
     * Turns stored JSON into SimplePayslips, skipping any record whose ID or content key was
     * already seen, then runs a second duplicate pass, sorts and shows the result. A record that
     * throws while being read is logged and skipped.
     */
    private fun displayLocalPayslips(localPayslips: List<JSONObject>, isAdmin: Boolean) {
        val payslips = mutableListOf<SimplePayslip>()
        
        // Enhanced duplicate prevention - track both by ID and by content
        val seenKeys = mutableSetOf<String>()
        
        localPayslips.forEach { data ->
            try {
                // Log all keys in the payslip data to see what's available
                Log.d("ViewPayslips", "Local payslip keys: ${data.keys().asSequence().toList()}")
                
                // Extract payslip ID properly - check multiple possible fields
                val payslipId = data.optString("_localId", data.optString("id", data.optString("payslipId", "")))
                // The ID fallbacks are nested optString calls, so the first present field among
                // '_localId', 'id' and 'payslipId' wins; a record with none gets an empty ID,
                // which onPayslipDetailsClicked later refuses to open.
                Log.d("ViewPayslips", "Extracted payslip ID: '$payslipId'")
                
                val year = data.optString("periodYear", "")
                val month = data.optString("periodMonth", "")
                val type1530 = data.optString("Type1530", data.optString("type1530", data.optString("type_15_30", "")))
                // The employee ID is read from 'idNo' alone. Example key: idNo '42', the period
                // values and Type1530 '15' join into '42_<year>_<month>_15'; a record without idNo
                // still gets a key, starting with an underscore.
                val empId = data.optString("idNo", "")
                
                // Create a unique key for duplicate prevention
                val uniqueKey = "${empId}_${year}_${month}_${type1530}"
                
                // ENHANCED DUPLICATE PREVENTION: Check both ID and content
                val isDuplicateById = seenKeys.contains(payslipId)
                val isDuplicateByContent = seenKeys.contains(uniqueKey)
                
                // IDs and content keys share one set. Two records that both lack an ID share the
                // empty ID, so the second is skipped even when its period differs.
                if (!isDuplicateById && !isDuplicateByContent) {
                    seenKeys.add(payslipId)
                    seenKeys.add(uniqueKey)
                    
                    val name = data.optString("employeeName", "")
                    val gross = data.optString("grossPay", "")
                    val net = data.optString("netPay", "")
                    val created = data.optString("createdDate", "")
                    payslips.add(
                        SimplePayslip(
                            id = payslipId,
                            periodYear = year,
                            periodMonth = month,
                            type1530 = type1530,
                            idNo = empId,
                            employeeName = name,
                            grossPay = gross,
                            netPay = net,
                            createdDate = created
                        )
                    )
                    Log.d("ViewPayslips", "✓ ADDED: Local payslip $payslipId (Period: $year/$month, Type: $type1530)")
                } else {
                    Log.d("ViewPayslips", "⚠️ DUPLICATE: Skipping duplicate local payslip - ID: $payslipId, Key: $uniqueKey")
                }
            } catch (e: Exception) {
                Log.e("ViewPayslips", "Error creating SimplePayslip from local data: ${e.message}")
            }
        }

        // Additional filtering to ensure no duplicates based on ID + Period + Type combination
        val finalPayslips = mutableListOf<SimplePayslip>()
        // The second pass keeps the first payslip for each content key rebuilt from the
        // SimplePayslip fields, in the order the first pass produced.
        val duplicateCheck = mutableSetOf<String>()
        
        for (payslip in payslips) {
            val key = "${payslip.idNo}_${payslip.periodYear}_${payslip.periodMonth}_${payslip.type1530}"
            if (!duplicateCheck.contains(key)) {
                duplicateCheck.add(key)
                finalPayslips.add(payslip)
            }
        }

        Log.d("ViewPayslips", "After enhanced duplicate filtering: ${finalPayslips.size} unique payslips from local storage")

        // The local path uses its own three-comparator chain, built the same way as the database
        // path.
        val sortedPayslips = finalPayslips.sortedWith(
            LocalPayslipsType1530DescendingComparator(LocalPayslipsMonthDescendingComparator(LocalPayslipsYearDescendingComparator()))
        )

        // Button visibility is not touched here; onViewCreated and onResume call
        // updateButtonVisibility themselves after starting a load.
        if (sortedPayslips.isNotEmpty()) {
            emptyStateLayout.visibility = View.GONE
            payslipAdapter.updatePayslips(sortedPayslips)
            Log.d("ViewPayslips", "Displayed ${sortedPayslips.size} unique payslips from local storage")
        } else {
            showEmptyState()
        }
    }

    /**
     * Shows the empty layout and empties the adapter, leaving the sync status line unchanged;
     * showEmptyStateWithFetchOption adds a hint message on top of this.
     */
    fun showEmptyState() {
        emptyStateLayout.visibility = View.VISIBLE
        payslipAdapter.updatePayslips(emptyList()) // Clear adapter
    }
    
    /**
     * Reads the profile's idNo with a Task-based get() and asks a separate LocalDatabaseHelper to
     * remove duplicate local rows for it. It runs asynchronously and does not reload the list, so
     * removed rows leave the screen on the next local load. An empty idNo or a failed read skips
     * the cleanup, and the try only covers setting up the request, not code run later in the
     * listeners.
     */
    private fun cleanupDuplicatePayslips() {
        try {
            val user = auth.currentUser
            if (user != null) {
                val helper = LocalDatabaseHelper(requireContext())
                
                // Get employee ID from database
                val db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
                db.getReference("employees").child(user.uid).get().addOnSuccessListener { userSnapshot ->
                    val empId = userSnapshot.child("idNo").getValue(String::class.java) ?: ""
                    if (empId.isNotEmpty()) {
                        val removedCount = helper.cleanupDuplicatePayslips(empId)
                        Log.d("ViewPayslips", "Cleaned up $removedCount duplicate payslips for employee: $empId")
                    }
                }.addOnFailureListener { e ->
                    Log.e("ViewPayslips", "Error getting employee ID for duplicate cleanup: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("ViewPayslips", "Error during duplicate cleanup: ${e.message}")
        }
    }
    
    /**
     * Used when the local query returns nothing. The hint contains neither 'error' nor 'internet',
     * so showSyncStatus hides it after 3000 ms.
     */
    private fun showEmptyStateWithFetchOption() {
        emptyStateLayout.visibility = View.VISIBLE
        payslipAdapter.updatePayslips(emptyList()) // Clear adapter
        
        // Show sync status with instruction only when empty
        showSyncStatus("No payslips found locally. Turn on WiFi/Data to download payslips automatically.", false)
    }

    /**
     * Shows a message, with a progress bar while isLoading is true; any non-loading call also
     * stops the pull-to-refresh spinner. Non-loading messages hide after 3000 ms, or after 5000 ms
     * when they contain 'error' or 'internet' in any case, and loading messages stay until a later
     * call replaces them. Example: 'Sync error: timeout' stays 5000 ms, 'Synced 3 payslip(s)' 3000
     * ms.
     */
    fun showSyncStatus(message: String, isLoading: Boolean) {
        syncStatusText.text = message
        syncProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        syncStatusLayout.visibility = View.VISIBLE
        
        if (!isLoading) {
            swipeRefreshLayout.isRefreshing = false
        }
        
        // Hide status after a delay (longer for error/internet status)
        if (!isLoading && !message.contains("error", ignoreCase = true) && !message.contains("internet", ignoreCase = true)) {
            syncStatusLayout.postDelayed({
                syncStatusLayout.visibility = View.GONE
            }, 3000)
        } else if (!isLoading && (message.contains("error", ignoreCase = true) || message.contains("internet", ignoreCase = true))) {
            // Keep error/internet messages visible longer
            syncStatusLayout.postDelayed({
                syncStatusLayout.visibility = View.GONE
            }, 5000)
        }
    }

    /**
     * Offline, it says so and reloads local data, and that status call also stops the spinner;
     * online, it syncs through the service and reloads local data whether the sync succeeds or
     * fails. onSyncStarted is empty because the loading status is already shown before the sync
     * call.
     */
    private fun refreshPayslips() {
        if (!networkHelper.isNetworkAvailable()) {
            Log.d("ViewPayslips", "Offline: showing local payslips")
            showSyncStatus("Offline - showing saved payslips", false)
            loadPayslipsFromLocalStorage()
            return
        }
        Log.d("ViewPayslips", "Refreshing: syncing then reloading local")
        showSyncStatus("Refreshing payslips...", true)
        syncService.syncPayslipsForCurrentUser(object : PayslipSyncService.SyncCallback {
            override fun onSyncStarted() {}
            override fun onSyncCompleted(syncedCount: Int) {
                showSyncStatus("Updated $syncedCount payslip(s)", false)
                loadPayslipsFromLocalStorage()
            }
            override fun onSyncError(error: String) {
                showSyncStatus("Sync error: $error", false)
                loadPayslipsFromLocalStorage()
            }
        })
    }

    /**
     * Only writes a log line; the automatic sync is started in onViewCreated through
     * syncService.startAutomaticSync.
     */
    private fun startBackgroundSyncService() {
        Log.d("ViewPayslips", "Background sync service started")
    }

    /**
     * Releases the network helper, removes a pending employee-ID watcher and detaches the realtime
     * payslip queries. The watcher is removed only while a user is signed in, because its path is
     * built from the current uid; exceptions during that removal are ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clean up network helper
        networkHelper.cleanup()
        // Clean up any listeners if needed
        try {
            val user = auth.currentUser
            employeeIdListener?.let { listener ->
                if (user != null) {
                    val ref = db.reference.child("employees").child(user.uid)
                    ref.removeEventListener(listener)
                    employeeIdListener = null
                }
            }
        } catch (_: Exception) {}
        detachRealtimeDisplayListeners()
    }

    /**
     * Starts realtime payslip queries for the user's employee ID, taken from the cache or
     * SessionManager when available, otherwise from one read of the profile, which is then cached.
     * Nothing starts if the fragment is not attached, no user is signed in, the profile has no ID
     * or the read fails.
     */
    private fun attachRealtimeDisplayListeners() {
        try {
            if (!isAdded) return
            val user = auth.currentUser ?: return
            // First, try stored employee ID to speed up
            val storedEmployeeId = getStoredEmployeeId()
            if (!storedEmployeeId.isNullOrEmpty()) {
                startRealtimeQueriesForEmployee(storedEmployeeId)
                return
            }
            // Otherwise, fetch employee ID from database and attach
            db.reference.child("employees").child(user.uid)
                .addListenerForSingleValueEvent(object: ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (!isAdded) return
                        val employeeId = extractEmployeeId(snapshot)
                        if (employeeId.isNotEmpty()) {
                            val role = snapshot.child("role").getValue(String::class.java) ?: ""
                            storeEmployeeData(employeeId, role)
                            startRealtimeQueriesForEmployee(employeeId)
                        }
                    }
                    override fun onCancelled(error: DatabaseError) {}
                })
        } catch (_: Exception) {}
    }

    /**
     * Registers one child listener on payslips for each of five ID field names, each matched
     * exactly to employeeId, after removing any earlier set so repeated calls do not stack
     * listeners. Firebase calls onChildAdded for every matching record already present and then
     * for each new one, so attaching alone fills the local store.
     */
    private fun startRealtimeQueriesForEmployee(employeeId: String) {
        detachRealtimeDisplayListeners()
        val fieldNames = listOf("idNo", "employeeId", "employee_id", "empId", "emp_id")
        for (field in fieldNames) {
            val query = db.reference.child("payslips").orderByChild(field).equalTo(employeeId)
            val listener = object : ChildEventListener {
                // The list is reloaded after every added record, so N records already matching on
                // attach cause N reloads; a record that matches on two field names arrives twice
                // and is simply written again.
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    if (!isAdded) return
                    // Only refresh display when a record is added to our path
                    val payslipId = snapshot.key ?: return
                    val dataMap = snapshot.value as? Map<String, Any?> ?: return
                    try {
                        // The JSON gains '_localId' and '_employeeId' so the local readers find
                        // the Firebase key and employee ID; the row is stored under the Firebase
                        // key, replacing an existing one, with the current time in milliseconds
                        // when createdDate is missing.
                        val json = JSONObject(dataMap)
                        json.put("_localId", payslipId)
                        json.put("_employeeId", employeeId)
                        // Store to local DB (replace existing)
                        localDb.insertOrUpdatePayslip(
                            payslipId,
                            employeeId,
                            json,
                            dataMap["createdDate"]?.toString() ?: System.currentTimeMillis().toString()
                        )
                        // For realtime, reload local payslips to ensure no duplicates
                        loadPayslipsFromLocalStorage()
                    } catch (e: Exception) {
                        Log.e("ViewPayslips", "Error storing realtime payslip $payslipId: ${e.message}")
                    }
                }
                // Changes and removals only reload from SQLite without writing to it, so the list
                // shows them once a sync has updated the local rows.
                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                    // Update record in display, but avoid creating duplicates
                    if (!isAdded) return
                    loadPayslipsFromLocalStorage()
                }
                override fun onChildRemoved(snapshot: DataSnapshot) {
                    if (!isAdded) return
                    loadPayslipsFromLocalStorage()
                }
                // Ordering changes and query errors are ignored.
                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { }
                override fun onCancelled(error: DatabaseError) { }
            }
            query.addChildEventListener(listener)
            payslipQueries.add(query)
            payslipChildListeners.add(listener)
        }
    }

    /**
     * Removes each listener from the query it was registered on by zipping the two aligned lists,
     * then clears both. An empty listener list returns at once, and removal errors are swallowed
     * so the lists are still cleared.
     */
    private fun detachRealtimeDisplayListeners() {
        if (payslipChildListeners.isEmpty()) return
        try {
            payslipQueries.zip(payslipChildListeners).forEach { (query, listener) ->
                query.removeEventListener(listener)
            }
        } catch (_: Exception) {}
        payslipQueries.clear()
        payslipChildListeners.clear()
    }
}
