/*
 * Reports each sync stage through the activity's status display, quoting the snapshot's child
 * count when the sync starts. Completion also reloads payslips from local storage, called directly
 * rather than through runOnUiThread.
 */
package com.example.epayslip

import com.google.firebase.database.DataSnapshot

class TestSyncCallback(
    private val activity: ViewPayslipsActivity,
    private val snapshot: DataSnapshot
) : PayslipSyncService.SyncCallback {
    
    override fun onSyncStarted() {
        activity.showSyncStatus("Syncing ${snapshot.childrenCount} payslips...", true)
    }
    
    override fun onSyncCompleted(syncedCount: Int) {
        activity.showSyncStatus("Synced $syncedCount payslips successfully!", false)
        activity.loadPayslipsFromLocalStorage()
    }
    
    override fun onSyncError(error: String) {
        activity.showSyncStatus("Sync error: $error", false)
    }
}
