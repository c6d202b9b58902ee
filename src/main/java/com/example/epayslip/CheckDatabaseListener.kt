/*
 * Decides the next step for the payslip screen from a read of the payslip records. An empty result
 * or a cancelled read shows a status message and loads local payslips; otherwise the admin flag
 * and user ID go to the activity's fetch step.
 */
package com.example.epayslip

import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class CheckDatabaseListener(
    private val activity: ViewPayslipsActivity,
    private val isAdmin: Boolean,
    private val userIdNo: String
) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val count = dataSnapshot.childrenCount
        Log.d("ViewPayslips", "Database contains $count payslips total")

        if (count == 0L) {
            activity.showSyncStatus("No payslips record available yet", false)
            activity.loadPayslipsFromLocalStorage()
        } else {
            // The total counts every record, not just this user's, so reaching this branch does
            // not mean the user has any payslips.
            activity.fetchAndUpdatePayslips(isAdmin, userIdNo)
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        Log.e("ViewPayslips", "Error checking database: ${databaseError.message}")
        activity.showSyncStatus("Database error: ${databaseError.message}", false)
        activity.loadPayslipsFromLocalStorage()
    }
}
