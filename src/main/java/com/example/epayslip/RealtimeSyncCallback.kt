/*
 * Logs the sync service's progress events. On completion it reloads payslips from local storage on
 * the UI thread. Errors are only logged and leave the current display unchanged.
 */
package com.example.epayslip

import android.util.Log

class RealtimeSyncCallback(
    private val activity: ViewPayslipsActivity
) : PayslipSyncService.SyncCallback {
    
    override fun onSyncStarted() {
        Log.d("ViewPayslips", "Realtime sync started")
    }
    
    override fun onSyncCompleted(syncedCount: Int) {
        Log.d("ViewPayslips", "Realtime sync completed. Synced $syncedCount payslips")
        activity.runOnUiThread {
            activity.loadPayslipsFromLocalStorage()
        }
    }
    
    override fun onSyncError(error: String) {
        Log.e("ViewPayslips", "Realtime sync error: $error")
    }
}
