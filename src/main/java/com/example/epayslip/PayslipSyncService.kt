/*
 * Copies payslip records from a Firebase Realtime Database into a local store reached through
 * LocalDatabaseHelper, and answers offline questions from that store. A sync first resolves the
 * signed-in user's employee ID from the employees node and saves it in shared preferences. It then
 * pulls matching entries from the payslips node with a query on idNo. If that query stores
 * nothing, it tries four alternative field names; if it is cancelled, it downloads the whole node.
 * The batch paths and realtime adds skip any payslip the local store already reports by key or by
 * content, while realtime changes, single-payslip fetches and the admin path write without that
 * check. Automatic sync leaves child listeners attached, which are recorded in
 * activeChildListeners until stopAutomaticSync removes them, and local read methods use the stored
 * employee ID, falling back to the Firebase UID.
 */
package com.example.epayslip

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject

/**
 * Service for syncing payslip data from the Firebase Realtime Database into local storage
 */
class PayslipSyncService(private val context: Context) {
    
    /**
     * Bound to an explicit database URL rather than the app's default instance, so every reference
     * below reads from that database.
     */
    private val database = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val localDb = LocalDatabaseHelper(context)
    /**
     * Each listener is kept with the exact query it was added to, because removeEventListener must
     * be called on that same query to detach it. attachRealtimePayslipListeners adds five pairs
     * per call, and stopAutomaticSync empties the list.
     */
    private var activeChildListeners: MutableList<Pair<Query, ChildEventListener>> = mutableListOf()
    
    /**
     * Progress reporting for the asynchronous sync paths. onSyncStarted is sent only by the two
     * manual entry points. onSyncCompleted can arrive many times during automatic sync, once for
     * the initial batch and once with a count of 1 for each payslip a realtime listener stores.
     */
    interface SyncCallback {
        fun onSyncStarted()
        fun onSyncCompleted(syncedCount: Int)
        fun onSyncError(error: String)
    }
    
    /**
     * Sync all payslips for the current authenticated user
     */
    fun syncPayslipsForCurrentUser(callback: SyncCallback? = null) {
        Log.d("PayslipSync", "Starting sync for current user")
        // Started is reported before the authentication check, so a caller can receive
        // onSyncStarted followed directly by onSyncError.
        callback?.onSyncStarted()
        
        val currentUser = auth.currentUser
        if (currentUser == null) {
            callback?.onSyncError("User not authenticated")
            return
        }
        
        Log.d("PayslipSync", "Starting payslip sync for user: ${currentUser.uid}")
        
        // Get employee data to find idNo
        database.reference.child("employees").orderByChild("uid").equalTo(currentUser.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // The query returns every employee whose uid field equals the Firebase UID. The
                // call returns at once, and the rest of the sync runs from this callback.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Only the first match is used. Firebase orders equal uid values by key,
                        // so with several matching employee records the one with the lowest key
                        // wins.
                        val employeeData = dataSnapshot.children.first()
                        // A missing or non-string idNo yields null here and ends the sync with an
                        // error instead of a payslip query.
                        val employeeId = employeeData.child("idNo").getValue(String::class.java)
                        
                        if (employeeId != null) {
                            // Store employee ID for future use
                            storeEmployeeId(employeeId)
                            // The ID is saved before the payslip query starts, so the local read
                            // methods find it even if the query later fails.
                            syncPayslipsForEmployee(employeeId, callback)
                        } else {
                            callback?.onSyncError("Employee ID not found")
                        }
                    } else {
                        callback?.onSyncError("Employee record not found")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("PayslipSync", "Error fetching employee data: ${databaseError.message}")
                    callback?.onSyncError("Failed to fetch employee data: ${databaseError.message}")
                }
            })
    }
    
    /**
     * Tries three strategies in turn: the idNo query, then the alternative-field queries when it
     * stores nothing, then a full scan when it is cancelled. Whichever strategy ends the chain
     * reports completion or the error to the callback.
     */
    private fun syncPayslipsForEmployee(employeeId: String, callback: SyncCallback?) {
        Log.d("PayslipSync", "Syncing payslips for employee: $employeeId")
        
        // Query payslips by employee ID (idNo field) - this is the primary query
        database.reference.child("payslips").orderByChild("idNo").equalTo(employeeId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // Each snapshot child is one payslip keyed by its Firebase key. Entries whose
                // value is not a map, such as a bare string, are ignored without being counted.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Log.d("PayslipSync", "Found ${dataSnapshot.childrenCount} payslips for employee: $employeeId")
                    
                    // Counts only newly stored payslips. Entries that are skipped as duplicates or
                    // that fail the ID check do not add to it.
                    var syncedCount = 0
                    for (payslipSnapshot in dataSnapshot.children) {
                        // A null key becomes an empty string, which is then used as the local
                        // payslip ID.
                        val payslipId = payslipSnapshot.key ?: ""
                        val payslipData = payslipSnapshot.value as? Map<String, Any>
                        
                        if (payslipData != null) {
                            // Verify this payslip belongs to the correct employee
                            val payslipEmployeeId = payslipData["idNo"]?.toString() ?: 
                                                   payslipData["employeeId"]?.toString() ?: 
                                                   payslipData["employee_id"]?.toString()
                            
                            // The first non-null of idNo, employeeId and employee_id decides. A
                            // payslip whose idNo matched the query passes here as long as its
                            // stored value prints as the same text.
                            if (payslipEmployeeId == employeeId) {
                                // Skip duplicate payslips - check both by ID and by content
                                if (!localDb.payslipExists(payslipId) && 
                                    !localDb.payslipExistsByContent(payslipData, employeeId)) {
                                    // Convert to JSONObject for our local storage with complete data
                                    val payslipJson = JSONObject(payslipData)
                                    // The JSON is built from the same map it is enhanced with, so
                                    // enhancement adds only keys the constructor did not carry
                                    // over. The timestamp argument below prefers createdDate, then
                                    // created_date, then the current epoch milliseconds as text.
                                    val enhancedPayslipJson = enhancePayslipData(payslipJson, payslipData)
                                    
                                    // Store locally
                                    localDb.insertOrUpdatePayslip(
                                        payslipId,
                                        employeeId,
                                        enhancedPayslipJson,
                                        payslipData["createdDate"]?.toString() ?: 
                                        payslipData["created_date"]?.toString() ?: 
                                        System.currentTimeMillis().toString()
                                    )
                                    
                                    // Incremented only after insertOrUpdatePayslip returns; the
                                    // count does not depend on whether the local write succeeded.
                                    syncedCount++
                                    Log.d("PayslipSync", "Synced new payslip with complete data: $payslipId for employee: $employeeId")
                                    
                                    // Log payslip details for debugging
                                    val payslipKeys = enhancedPayslipJson.keys().asSequence().toList()
                                    Log.d("PayslipSync", "Payslip data fields: $payslipKeys")
                                    Log.d("PayslipSync", "Payslip data size: ${enhancedPayslipJson.length()} fields")
                                } else {
                                    Log.d("PayslipSync", "Payslip $payslipId already exists locally (duplicate detected), skipping")
                                }
                            } else {
                                Log.w("PayslipSync", "Payslip $payslipId has mismatched employee ID: $payslipEmployeeId vs $employeeId")
                            }
                        }
                    }
                    
                    // If no payslips found with idNo field, try alternative queries
                    if (syncedCount == 0) {
                        Log.d("PayslipSync", "No payslips found with idNo field, trying alternative queries...")
                        // A count of zero also results when every matching payslip is already
                        // stored locally, so that case runs the alternative queries too, and the
                        // sync status is set by whichever path finishes.
                        syncPayslipsWithAlternativeQueries(employeeId, callback)
                    } else {
                        // Update sync status
                        localDb.updateSyncStatus(
                            System.currentTimeMillis().toString(),
                            "completed"
                        )
                        
                        Log.d("PayslipSync", "Sync completed. Synced $syncedCount payslips for employee: $employeeId")
                        callback?.onSyncCompleted(syncedCount)
                    }
                }

                // A cancelled idNo query does not report an error here. The full scan that follows
                // decides between onSyncCompleted and onSyncError.
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("PayslipSync", "Error syncing payslips: ${databaseError.message}")
                    
                    // Fall back to a full scan
                    syncPayslipsWithFullScan(employeeId, callback)
                }
            })
    }
    
    /**
     * Try alternative queries to find payslips
     */
    private fun syncPayslipsWithAlternativeQueries(employeeId: String, callback: SyncCallback?) {
        // Try different field names that might be used
        val alternativeFields = listOf("employeeId", "employee_id", "empId", "emp_id")
        // queryCount and syncedCount are locals captured by all four listeners, so each listener's
        // update is seen by the others. Completion is reported only by the callback that brings
        // queryCount to 4.
        var queryCount = 0
        // Counted over all the queries
        var syncedCount = 0
        
        // All four queries are issued at once without waiting, and their replies can arrive in any
        // order.
        for (field in alternativeFields) {
            database.reference.child("payslips").orderByChild(field).equalTo(employeeId)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    // No embedded-ID check is needed, because the query itself matched this field
                    // to the employee ID. A payslip found by two fields is stored once, as long as
                    // the second arrival is caught by the duplicate checks.
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (payslipSnapshot in dataSnapshot.children) {
                            val payslipId = payslipSnapshot.key ?: ""
                            val payslipData = payslipSnapshot.value as? Map<String, Any>
                            
                            if (payslipData != null) {
                                // Skip duplicate payslips - check both by ID and by content
                                if (!localDb.payslipExists(payslipId) && 
                                    !localDb.payslipExistsByContent(payslipData, employeeId)) {
                                    val payslipJson = JSONObject(payslipData)
                                    val enhancedPayslipJson = enhancePayslipData(payslipJson, payslipData)
                                    
                                    localDb.insertOrUpdatePayslip(
                                        payslipId,
                                        employeeId,
                                        enhancedPayslipJson,
                                        payslipData["createdDate"]?.toString() ?: 
                                        payslipData["created_date"]?.toString() ?: 
                                        System.currentTimeMillis().toString()
                                    )
                                    
                                    syncedCount++
                                    Log.d("PayslipSync", "Synced new payslip with complete data: $payslipId using field: $field")
                                    
                                    // Log payslip details for debugging
                                    val payslipKeys = enhancedPayslipJson.keys().asSequence().toList()
                                    Log.d("PayslipSync", "Payslip data fields: $payslipKeys")
                                    Log.d("PayslipSync", "Payslip data size: ${enhancedPayslipJson.length()} fields")
                                } else {
                                    Log.d("PayslipSync", "Payslip $payslipId already exists locally (duplicate detected), skipping (field: $field)")
                                }
                            }
                        }
                        
                        // Counted after the loop, so the final callback sees payslips stored by
                        // every query. For example, if replies arrive storing 2, 0, 1 and 0, the
                        // fourth reply reports onSyncCompleted(3). The success path reports
                        // completion even when the total is 0.
                        queryCount++
                        
                        if (queryCount == alternativeFields.size) {
                            // Update sync status
                            localDb.updateSyncStatus(
                                System.currentTimeMillis().toString(),
                                "completed"
                            )
                            
                            callback?.onSyncCompleted(syncedCount)
                        }
                    }

                    // A cancelled query still counts toward the four replies. For example, three
                    // successes storing 2 followed by a cancellation give onSyncCompleted(2), but
                    // if the last reply is cancelled and nothing was stored, an error is reported
                    // even when the other queries succeeded.
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.e("PayslipSync", "Error with alternative query for field $field: ${databaseError.message}")
                        queryCount++
                        
                        if (queryCount == alternativeFields.size) {
                            // Payslips synced by the other queries still count as a completed sync
                            if (syncedCount > 0) {
                                localDb.updateSyncStatus(System.currentTimeMillis().toString(), "completed")
                                callback?.onSyncCompleted(syncedCount)
                            } else {
                                callback?.onSyncError("Failed to sync payslips with alternative queries")
                            }
                        }
                    }
                })
        }
    }
    
    /**
     * Full scan approach - get all payslips and filter locally
     */
    private fun syncPayslipsWithFullScan(employeeId: String, callback: SyncCallback?) {
        // Reached only when the indexed idNo query is cancelled. This path reads the whole
        // payslips node and filters it on the device.
        Log.d("PayslipSync", "Performing full scan for employee: $employeeId")
        
        // No orderByChild here, so every payslip in the database is downloaded in one snapshot.
        database.reference.child("payslips")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var syncedCount = 0
                    
                    for (payslipSnapshot in dataSnapshot.children) {
                        val payslipId = payslipSnapshot.key ?: ""
                        val payslipData = payslipSnapshot.value as? Map<String, Any>
                        
                        if (payslipData != null) {
                            // Check if this payslip belongs to our employee using multiple field checks
                            val payslipEmployeeId = payslipData["idNo"]?.toString() ?: 
                                                   payslipData["employeeId"]?.toString() ?: 
                                                   payslipData["employee_id"]?.toString() ?: 
                                                   payslipData["empId"]?.toString() ?: 
                                                   payslipData["emp_id"]?.toString()
                            
                            // The first non-null field in the chain decides ownership. A payslip
                            // whose idNo holds another employee's ID is rejected even if its
                            // employeeId holds ours.
                            if (payslipEmployeeId == employeeId) {
                                // Skip duplicate payslips - check both by ID and by content
                                if (!localDb.payslipExists(payslipId) && 
                                    !localDb.payslipExistsByContent(payslipData, employeeId)) {
                                    val payslipJson = JSONObject(payslipData)
                                    val enhancedPayslipJson = enhancePayslipData(payslipJson, payslipData)
                                    
                                    localDb.insertOrUpdatePayslip(
                                        payslipId,
                                        employeeId,
                                        enhancedPayslipJson,
                                        payslipData["createdDate"]?.toString() ?: 
                                        payslipData["created_date"]?.toString() ?: 
                                        System.currentTimeMillis().toString()
                                    )
                                    
                                    syncedCount++
                                    Log.d("PayslipSync", "Synced new payslip with complete data: $payslipId (full scan)")
                                } else {
                                    Log.d("PayslipSync", "Payslip $payslipId already exists locally (duplicate detected), skipping (full scan)")
                                }
                            }
                        }
                    }
                    
                    // Marked completed even when no payslip matched, so a scan that finds nothing
                    // still reports onSyncCompleted(0).
                    localDb.updateSyncStatus(
                        System.currentTimeMillis().toString(),
                        "completed"
                    )
                    
                    Log.d("PayslipSync", "Full scan completed. Synced $syncedCount payslips for employee: $employeeId")
                    callback?.onSyncCompleted(syncedCount)
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("PayslipSync", "Error in full scan: ${databaseError.message}")
                    callback?.onSyncError("Failed to sync payslips: ${databaseError.message}")
                }
            })
    }
    
    /**
     * Get all payslips for the current user from local storage (offline)
     */
    fun getLocalPayslipsForCurrentUser(): List<JSONObject> {
        // With nobody signed in, no fallback ID exists, so an empty list is returned instead of
        // reading the stored ID.
        val currentUser = auth.currentUser
        if (currentUser == null) {
            Log.e("PayslipSync", "User not authenticated")
            return emptyList()
        }
        
        // Use stored employee ID, falling back to the user's UID
        val employeeId = getStoredEmployeeId() ?: currentUser.uid
        // The stored ID is read without reference to which user is signed in, so it is used for
        // whoever is signed in now. The UID fallback finds payslips only if they were stored under
        // the UID.
        return localDb.getAllPayslipsForEmployee(employeeId)
    }
    
    /**
     * Get a specific payslip by ID from local storage
     */
    fun getLocalPayslipById(payslipId: String): JSONObject? {
        // Looks up by local payslip ID alone, with no check of the employee or the signed-in user.
        return localDb.getPayslipById(payslipId)
    }
    
    /**
     * Read the employee ID stored for offline access
     */
    private fun getStoredEmployeeId(): String? {
        // Shared with storeEmployeeId through the same preference file and key. Returns null only
        // if no ID has ever been stored.
        return context.getSharedPreferences("epayslip_prefs", Context.MODE_PRIVATE)
            .getString("employee_id", null)
    }
    
    /**
     * Store employee ID for offline access
     */
    fun storeEmployeeId(employeeId: String) {
        // apply() writes asynchronously, but the in-memory preferences change at once, so a
        // getStoredEmployeeId call right after sees the new value.
        context.getSharedPreferences("epayslip_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("employee_id", employeeId)
            .apply()
    }
    
    /**
     * Get last sync timestamp
     */
    fun getLastSyncTime(): String? {
        // Returns whatever updateSyncStatus last recorded. The sync paths pass epoch milliseconds
        // as text.
        return localDb.getLastSyncTime()
    }
    
    /**
     * Count local payslips for the current user
     */
    fun getLocalPayslipCount(): Int {
        // Returns 0 both when nobody is signed in and when the store has no payslips for the
        // resolved ID.
        val currentUser = auth.currentUser ?: return 0
        val employeeId = getStoredEmployeeId() ?: currentUser.uid
        return localDb.getPayslipCountForEmployee(employeeId)
    }
    
    /**
     * Get sync statistics
     */
    fun getSyncStatistics(): String {
        // Resolves the employee ID the same way as the other local reads, stored value first and
        // then the UID.
        val currentUser = auth.currentUser ?: return "No user logged in"
        val employeeId = getStoredEmployeeId() ?: currentUser.uid
        
        val localCount = localDb.getPayslipCountForEmployee(employeeId)
        val lastSync = localDb.getLastSyncTime()
        
        // A null last-sync time is shown as "Never". For example, 4 payslips with no recorded sync
        // give "Local payslips: 4, Last sync: Never".
        return "Local payslips: $localCount, Last sync: ${lastSync ?: "Never"}"
    }
    
    /**
     * Delete the most recent payslip from local storage
     */
    fun deleteMostRecentPayslip(): Boolean {
        // Returns false without touching the store when nobody is signed in.
        val currentUser = auth.currentUser ?: return false
        val employeeId = getStoredEmployeeId() ?: currentUser.uid
        
        val mostRecent = localDb.getMostRecentPayslipForEmployee(employeeId)
        if (mostRecent != null) {
            // The deletion relies on the returned JSON carrying its local ID under _localId.
            // Without that key nothing is deleted and false is returned.
            val payslipId = mostRecent.optString("_localId", "")
            if (payslipId.isNotEmpty()) {
                val deleted = localDb.deletePayslip(payslipId)
                if (deleted) {
                    Log.d("PayslipSync", "Deleted most recent payslip: $payslipId")
                }
                return deleted
            }
        }
        
        Log.d("PayslipSync", "No payslips found to delete")
        return false
    }
    
    /**
     * Clear all payslip data from local storage
     */
    fun clearAllPayslipData(): Boolean {
        Log.d("PayslipSync", "Clearing all payslip data from local storage...")
        // Passes the store's result straight through. The employee ID stored in preferences is not
        // cleared here.
        val cleared = localDb.clearAllPayslipData()
        if (cleared) {
            Log.d("PayslipSync", "All payslip data cleared successfully")
        } else {
            Log.e("PayslipSync", "Failed to clear payslip data")
        }
        return cleared
    }
    
    /**
     * Get information about the most recent payslip
     */
    fun getMostRecentPayslipInfo(): String? {
        // Returns null both when nobody is signed in and when there is no local payslip.
        val currentUser = auth.currentUser ?: return null
        val employeeId = getStoredEmployeeId() ?: currentUser.uid
        
        val mostRecent = localDb.getMostRecentPayslipForEmployee(employeeId)
        if (mostRecent != null) {
            val periodYear = mostRecent.optString("periodYear", "")
            val periodMonth = mostRecent.optString("periodMonth", "")
            // Tries the Type1530 spelling first and type1530 only when the first is absent.
            val type1530 = mostRecent.optString("Type1530", mostRecent.optString("type1530", ""))
            
            // For example, periodMonth "March" with periodYear "Y" gives "March Y". When only one
            // of the two is present, that one alone is shown.
            val period = when {
                periodYear.isNotEmpty() && periodMonth.isNotEmpty() -> "$periodMonth $periodYear"
                periodYear.isNotEmpty() -> periodYear
                periodMonth.isNotEmpty() -> periodMonth
                else -> "Unknown Period"
            }
            
            // 15 is tested before 30, so a value containing both, such as "15/30", is labelled
            // Type 15. A non-empty value containing neither is shown unchanged.
            val typeText = when {
                type1530.contains("15") -> "Type 15"
                type1530.contains("30") -> "Type 30"
                type1530.isNotEmpty() -> type1530
                else -> "Unknown Type"
            }
            
            return "$period - $typeText"
        }
        
        return null
    }
    
    /**
     * Clean up duplicate payslips for the current employee
     * Payslips with the same period year, month and type are treated as duplicates
     */
    fun cleanupDuplicates(): Int {
        // Returns 0 when nobody is signed in, the same value as a run that finds no duplicates.
        val currentUser = auth.currentUser ?: return 0
        val employeeId = getStoredEmployeeId() ?: currentUser.uid
        
        Log.d("PayslipSync", "Starting duplicate cleanup for employee: $employeeId")
        
        // The first payslip seen for each key survives, so which copy is kept depends on the order
        // the local store returns them in.
        val localPayslips = localDb.getAllPayslipsForEmployee(employeeId)
        val seenPayslips = mutableMapOf<String, JSONObject>()
        var duplicatesRemoved = 0
        
        for (payslip in localPayslips) {
            // The key is year_month_type, with the type read from Type1530, then type1530, then
            // type_15_30. Two payslips that lack all of these fields both produce "__" and count
            // as duplicates of each other.
            val payslipKey = buildString {
                append(payslip.optString("periodYear", ""))
                append("_")
                append(payslip.optString("periodMonth", ""))
                append("_")
                append(payslip.optString("Type1530", payslip.optString("type1530", payslip.optString("type_15_30", ""))))
            }
            
            // A duplicate without a _localId stays in the store and is not counted.
            if (seenPayslips.containsKey(payslipKey)) {
                // Duplicate found, remove it
                val payslipId = payslip.optString("_localId", "")
                if (payslipId.isNotEmpty()) {
                    localDb.deletePayslip(payslipId)
                    duplicatesRemoved++
                    Log.d("PayslipSync", "Removed duplicate payslip: $payslipId ($payslipKey)")
                }
            } else {
                // Only the first payslip per key is recorded, so later copies are compared against
                // it and never replace it.
                seenPayslips[payslipKey] = payslip
            }
        }
        
        Log.d("PayslipSync", "Duplicate cleanup completed. Removed $duplicatesRemoved duplicates")
        return duplicatesRemoved
    }
    
    /**
     * Copy any fields missing from the JSON over from the raw payslip data
     * and log which breakdown and essential fields are present
     */
    private fun enhancePayslipData(payslipJson: JSONObject, originalData: Map<String, Any>): JSONObject {
        // Returns the same JSONObject it was given, changed in place. The logging below does not
        // affect the result.
        try {
            // Add any fields that are not yet present in the JSON
            for ((key, value) in originalData) {
                // Keys already in the JSON are never overwritten. Only keys the JSONObject
                // constructor did not carry over are added from the map.
                if (!payslipJson.has(key)) {
                    payslipJson.put(key, value)
                }
            }
            
            // Log the enhanced data for debugging
            val enhancedKeys = payslipJson.keys().asSequence().toList()
            Log.d("PayslipSync", "Enhanced payslip data includes fields: $enhancedKeys")
            
            // Presence of any one of the four breakdown keys is enough for this log line.
            if (payslipJson.has("earnings") || payslipJson.has("breakdown") || 
                payslipJson.has("accountDetails") || payslipJson.has("detailedBreakdown")) {
                Log.d("PayslipSync", "Payslip includes breakdown/earnings data")
            } else {
                Log.d("PayslipSync", "Payslip may be missing breakdown/earnings data")
            }
            
            // Check that we have all the essential fields for complete layout
            val essentialFields = listOf("id", "periodYear", "periodMonth", "Type1530", "type1530", "idNo", "firstName", "lastName", "netPay")
            // Both Type1530 and type1530 are in the list, so a payslip carrying only one spelling
            // is always logged with a missing-field warning.
            val missingFields = essentialFields.filter { !payslipJson.has(it) }
            
            if (missingFields.isNotEmpty()) {
                Log.w("PayslipSync", "Missing essential fields: $missingFields")
            } else {
                Log.d("PayslipSync", "All essential fields present for complete layout")
            }
            
            return payslipJson
            
        } catch (e: Exception) {
            Log.e("PayslipSync", "Error enhancing payslip data: ${e.message}")
            // Any exception during enhancement is logged, and the JSON is still returned and
            // stored in whatever state it reached.
            return payslipJson
        }
    }
    
    /**
     * Fetch a payslip from Firebase and store it locally with enhanced data
     * The fetch runs asynchronously, so this always returns null
     */
    fun fetchDetailedBreakdownData(payslipId: String): JSONObject? {
        // The stored employee ID, or the UID, becomes the owner in local storage, whatever ID
        // fields the payslip itself carries.
        val currentUser = auth.currentUser ?: return null
        val employeeId = getStoredEmployeeId() ?: currentUser.uid
        
        Log.d("PayslipSync", "Fetching detailed breakdown data for payslip: $payslipId")
        
        // Reads one payslip by its Firebase key. It is written with insertOrUpdatePayslip without
        // the duplicate checks, so an existing local copy under that key is replaced.
        database.reference.child("payslips").child(payslipId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        val additionalData = dataSnapshot.value as? Map<String, Any>
                        if (additionalData != null) {
                            val payslipJson = JSONObject(additionalData)
                            val enhancedPayslipJson = enhancePayslipData(payslipJson, additionalData)
                            
                            // Update local storage with enhanced data
                            localDb.insertOrUpdatePayslip(
                                payslipId, 
                                employeeId, 
                                enhancedPayslipJson, 
                                additionalData["createdDate"]?.toString() ?: 
                                additionalData["created_date"]?.toString() ?: 
                                System.currentTimeMillis().toString()
                            )
                            Log.d("PayslipSync", "Updated payslip with detailed breakdown data: $payslipId")
                        }
                    }
                }
                
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("PayslipSync", "Error fetching detailed breakdown: ${databaseError.message}")
                }
            })
        
        // The read above completes later, so the caller must read the refreshed payslip with
        // getLocalPayslipById after the callback has run.
        return null
    }

    /**
     * Start automatic sync that stays active
     * 1) Resolve employee ID (by UID or stored prefs)
     * 2) Perform one-time sync for that employee
     * 3) Attach realtime listeners to auto-download new payslips for same employee
     */
    fun startAutomaticSync(callback: SyncCallback? = null) {
        // Unlike the manual sync, this path never calls onSyncStarted.
        Log.d("PayslipSync", "Starting automatic sync service")

        val currentUser = auth.currentUser
        if (currentUser == null) {
            callback?.onSyncError("User not authenticated")
            return
        }

        // Clean up any previous listeners before re-attaching
        stopAutomaticSync()

        // Try stored employee id first
        val storedEmployeeId = getStoredEmployeeId()
        // A stored ID skips the server lookup entirely, and an empty stored string is treated the
        // same as none.
        if (!storedEmployeeId.isNullOrEmpty()) {
            Log.d("PayslipSync", "Using stored employee ID for auto-sync: $storedEmployeeId")
            syncPayslipsForEmployee(storedEmployeeId, callback)
            attachRealtimePayslipListeners(storedEmployeeId, callback)
            return
        }

        // Resolve employee by uid
        database.reference.child("employees").orderByChild("uid").equalTo(currentUser.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // The return inside this branch leaves only onDataChange, which keeps the fallback
                // lookup below from also running after a successful resolve.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        val employeeData = dataSnapshot.children.first()
                        val employeeId = employeeData.child("idNo").getValue(String::class.java)
                        // An empty idNo is rejected here. The manual path in
                        // syncPayslipsForCurrentUser would accept it.
                        if (!employeeId.isNullOrEmpty()) {
                            storeEmployeeId(employeeId)
                            Log.d("PayslipSync", "Resolved employee ID for auto-sync via uid query: $employeeId")
                            syncPayslipsForEmployee(employeeId, callback)
                            attachRealtimePayslipListeners(employeeId, callback)
                            return
                        }
                    }
                    // Fallback: try direct child(uid)
                    database.reference.child("employees").child(currentUser.uid)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            // The fallback reads employees/<uid> directly, for records keyed by
                            // UID instead of carrying a uid field.
                            override fun onDataChange(userSnap: DataSnapshot) {
                                val employeeId = userSnap.child("idNo").getValue(String::class.java)
                                if (!employeeId.isNullOrEmpty()) {
                                    storeEmployeeId(employeeId)
                                    Log.d("PayslipSync", "Resolved employee ID for auto-sync via child(uid): $employeeId")
                                    syncPayslipsForEmployee(employeeId, callback)
                                    attachRealtimePayslipListeners(employeeId, callback)
                                } else {
                                    callback?.onSyncError("Employee ID not found for auto-sync")
                                }
                            }

                            override fun onCancelled(error: DatabaseError) {
                                Log.e("PayslipSync", "Error resolving employee ID via child(uid): ${error.message}")
                                callback?.onSyncError("Failed to resolve employee ID: ${error.message}")
                            }
                        })
                }

                // When the first query is cancelled, the fallback lookup is not tried.
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("PayslipSync", "Error resolving employee ID for auto-sync: ${databaseError.message}")
                    callback?.onSyncError("Failed to resolve employee ID: ${databaseError.message}")
                }
            })
    }

    /**
     * Attach realtime child listeners for the employee's payslips.
     * On child added/changed, enhance and store locally.
     */
    private fun attachRealtimePayslipListeners(employeeId: String, callback: SyncCallback? = null) {
        // Each call adds five listeners. Calling it again without stopAutomaticSync would leave
        // the old ones attached, and every event would then be handled more than once.
        Log.d("PayslipSync", "Attaching realtime child listeners for employee: $employeeId")

        // The same five names the full scan checks. A payslip that carries two of them matching
        // the employee is delivered by two listeners.
        val fieldsToTry = listOf("idNo", "employeeId", "employee_id", "empId", "emp_id")
        fieldsToTry.forEach { field ->
            val query = database.reference.child("payslips").orderByChild(field).equalTo(employeeId)

            val listener = object : ChildEventListener {
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    try {
                        // Firebase also fires onChildAdded once for each payslip that already
                        // matches when the listener attaches, so this handler overlaps with the
                        // one-time sync started beside it.
                        val payslipId = snapshot.key ?: return
                        val payslipData = snapshot.value as? Map<String, Any> ?: return
                        // Only accept payslips that belong to this employee
                        val payslipEmployeeId = payslipData["idNo"]?.toString() ?:
                                               payslipData["employeeId"]?.toString() ?:
                                               payslipData["employee_id"]?.toString() ?:
                                               payslipData["empId"]?.toString() ?:
                                               payslipData["emp_id"]?.toString()
                        // Ownership is decided by the first non-null field in the chain, not by
                        // the field this listener queried. A payslip found through employeeId but
                        // whose idNo holds another ID is ignored.
                        if (payslipEmployeeId != employeeId) {
                            return
                        }
                        // Skip duplicate payslips - check both by ID and by content
                        if (localDb.payslipExists(payslipId) || 
                            localDb.payslipExistsByContent(payslipData, employeeId)) {
                            // Whichever path stores a payslip first, the one-time sync or another
                            // listener, later arrivals are skipped whenever either local check
                            // reports it.
                            Log.d("PayslipSync", "Realtime add skipped (duplicate): $payslipId")
                            return
                        }
                        
                        val payslipJson = JSONObject(payslipData)
                        val enhancedPayslipJson = enhancePayslipData(payslipJson, payslipData)
                        localDb.insertOrUpdatePayslip(
                            payslipId,
                            employeeId,
                            enhancedPayslipJson,
                            payslipData["createdDate"]?.toString() ?: payslipData["created_date"]?.toString() ?: System.currentTimeMillis().toString()
                        )
                        Log.d("PayslipSync", "Realtime saved new payslip: $payslipId (field: $field)")
                        // Each stored payslip is reported as a separate completion with count 1.
                        callback?.onSyncCompleted(1)
                    } catch (e: Exception) {
                        Log.e("PayslipSync", "Error handling realtime child add: ${e.message}")
                        callback?.onSyncError("Realtime add error: ${e.message}")
                    }
                }

                // Changes are written without the ownership or duplicate checks, so an existing
                // local copy is replaced. A payslip matched by two listeners is written twice.
                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                    try {
                        val payslipId = snapshot.key ?: return
                        val payslipData = snapshot.value as? Map<String, Any> ?: return
                        val payslipJson = JSONObject(payslipData)
                        val enhancedPayslipJson = enhancePayslipData(payslipJson, payslipData)
                        localDb.insertOrUpdatePayslip(
                            payslipId,
                            employeeId,
                            enhancedPayslipJson,
                            payslipData["createdDate"]?.toString() ?: payslipData["created_date"]?.toString() ?: System.currentTimeMillis().toString()
                        )
                        Log.d("PayslipSync", "Realtime updated payslip: $payslipId (field: $field)")
                    } catch (e: Exception) {
                        Log.e("PayslipSync", "Error handling realtime child change: ${e.message}")
                    }
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { /* no-op */ }
                override fun onChildRemoved(snapshot: DataSnapshot) { /* no-op */ }
                // A cancelled listener stays in activeChildListeners until stopAutomaticSync runs,
                // and the callback is not told.
                override fun onCancelled(error: DatabaseError) {
                    Log.e("PayslipSync", "Child listener cancelled ($field): ${error.message}")
                }
            }

            // The pair is recorded right after attaching, so stopAutomaticSync can remove every
            // listener this call added.
            query.addChildEventListener(listener)
            activeChildListeners.add(Pair(query, listener))
        }
    }

    /**
     * Detach all realtime listeners when stopping the service
     */
    fun stopAutomaticSync() {
        // Safe to call when nothing is attached, which startAutomaticSync relies on before
        // attaching.
        if (activeChildListeners.isNotEmpty()) {
            Log.d("PayslipSync", "Stopping automatic sync and detaching ${activeChildListeners.size} listeners")
            for ((query, listener) in activeChildListeners) {
                try {
                    query.removeEventListener(listener)
                } catch (e: Exception) {
                    Log.e("PayslipSync", "Error detaching listener: ${e.message}")
                }
            }
            // Cleared even if some removals threw, so a failed detach is not retried later.
            activeChildListeners.clear()
        }
    }
    
    /**
     * Sync all payslips for admins, or only the user's own payslips otherwise
     */
    fun syncAllPayslipsForUser(callback: SyncCallback? = null) {
        // Unlike syncPayslipsForCurrentUser, this resolves the user by reading employees/<uid>
        // directly rather than querying the uid field.
        Log.d("PayslipSync", "Starting comprehensive sync for user")
        
        callback?.onSyncStarted()
        
        val currentUser = auth.currentUser
        if (currentUser == null) {
            callback?.onSyncError("User not authenticated")
            return
        }
        
        // First, get user data to determine if admin or regular user
        database.reference.child("employees").child(currentUser.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing role becomes an empty string and takes the regular-user path.
                    val userRole = dataSnapshot.child("role").getValue(String::class.java) ?: ""
                    val employeeId = dataSnapshot.child("idNo").getValue(String::class.java) ?: ""
                    
                    Log.d("PayslipSync", "User role: $userRole, idNo: $employeeId")
                    
                    // Case-insensitive, so "Admin" and "ADMIN" also take the admin path.
                    if (userRole.lowercase() == "admin") {
                        // Admin user - can access all payslips
                        syncAllPayslips(callback)
                    } else {
                        // Regular user - only their own payslips
                        if (employeeId.isNotEmpty()) {
                            storeEmployeeId(employeeId)
                            syncPayslipsForEmployee(employeeId, callback)
                        } else {
                            callback?.onSyncError("User has no employee ID")
                        }
                    }
                }
                
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("PayslipSync", "Error fetching user data: ${databaseError.message}")
                    callback?.onSyncError("Failed to fetch user data: ${databaseError.message}")
                }
            })
    }
    
    /**
     * Reads the whole payslips node and stores every payslip that has an idNo, under that idNo.
     * There is no duplicate check and no enhancement, so existing local copies with the same key
     * are rewritten.
     */
    private fun syncAllPayslips(callback: SyncCallback?) {
        Log.d("PayslipSync", "Syncing all payslips for admin")
        
        database.reference.child("payslips")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var syncedCount = 0
                    
                    Log.d("PayslipSync", "Found ${dataSnapshot.childrenCount} payslips to sync")
                    
                    for (payslipSnapshot in dataSnapshot.children) {
                        val payslipId = payslipSnapshot.key ?: ""
                        val payslipData = payslipSnapshot.value as? Map<String, Any>
                        
                        if (payslipData != null) {
                            val payslipJson = JSONObject(payslipData)
                            // Only idNo is consulted here; payslips that use only the alternative
                            // field names are skipped on this path.
                            val employeeId = payslipData["idNo"]?.toString() ?: ""
                            
                            // syncedCount therefore counts every stored payslip, whether or not it
                            // was already present locally.
                            if (employeeId.isNotEmpty()) {
                                localDb.insertOrUpdatePayslip(
                                    payslipId,
                                    employeeId,
                                    payslipJson,
                                    payslipData["createdDate"]?.toString() ?: 
                                    payslipData["created_date"]?.toString() ?: 
                                    System.currentTimeMillis().toString()
                                )
                                
                                syncedCount++
                                Log.d("PayslipSync", "Synced payslip: $payslipId for employee: $employeeId")
                            }
                        }
                    }
                    
                    // The status is recorded before the callback, so a caller reading
                    // getLastSyncTime from onSyncCompleted sees the new time.
                    localDb.updateSyncStatus(
                        System.currentTimeMillis().toString(),
                        "completed"
                    )
                    
                    callback?.onSyncCompleted(syncedCount)
                    Log.d("PayslipSync", "Completed sync of $syncedCount payslips")
                }
                
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("PayslipSync", "Error syncing all payslips: ${databaseError.message}")
                    callback?.onSyncError("Failed to sync payslips: ${databaseError.message}")
                }
            })
    }
    
    /**
     * Report which essential and breakdown fields are present in the first local payslip
     */
    fun verifyPayslipLayoutCompleteness(): String {
        // Resolves the employee the same way as the other local reads.
        val currentUser = auth.currentUser ?: return "No user logged in"
        val employeeId = getStoredEmployeeId() ?: currentUser.uid
        
        val localPayslips = localDb.getAllPayslipsForEmployee(employeeId)
        if (localPayslips.isEmpty()) {
            return "No payslips found in local storage"
        }
        
        // Only the first payslip in the store's order is inspected, and the total count covers all
        // of them.
        val firstPayslip = localPayslips.first()
        val availableFields = firstPayslip.keys().asSequence().toList()
        
        // Both type spellings are required, so a payslip with only Type1530 reports 8/9 with
        // missing [type1530] and is marked Incomplete even when breakdown data is present.
        val essentialFields = listOf("id", "periodYear", "periodMonth", "Type1530", "type1530", "idNo", "firstName", "lastName", "netPay")
        val missingFields = essentialFields.filter { !firstPayslip.has(it) }
        
        val breakdownFields = listOf("earnings", "breakdown", "accountDetails", "detailedBreakdown")
        val hasBreakdown = breakdownFields.any { firstPayslip.has(it) }
        
        val info = StringBuilder()
        info.append("Payslip Layout Verification:\n")
        info.append("Total payslips: ${localPayslips.size}\n")
        info.append("Available fields: ${availableFields.size}\n")
        // Present count is the list size minus the missing ones. For example, 9 fields with 2
        // missing gives "7/9".
        info.append("Essential fields present: ${essentialFields.size - missingFields.size}/${essentialFields.size}\n")
        if (missingFields.isNotEmpty()) {
            info.append("Missing fields: $missingFields\n")
        }
        info.append("Breakdown data: ${if (hasBreakdown) "Present" else "Missing"}\n")
        // Complete needs all nine essential fields and at least one of the four breakdown keys.
        info.append("Layout completeness: ${if (missingFields.isEmpty() && hasBreakdown) "Complete" else "Incomplete"}\n")
        
        return info.toString()
    }
}
