/*
 * Removes repeated entries from an employee's locally stored payslips, using the idNo read from
 * the given employee snapshot. As a (DataSnapshot) -> Unit function object, it can be passed
 * wherever such a callback is accepted. Payslips are scanned in the order
 * getAllPayslipsForEmployee returns them. The first occurrence of each ID is kept, and every later
 * occurrence queues that ID for deletePayslip.
 */
package com.example.epayslip.fragments

import android.util.Log
import com.example.epayslip.LocalDatabaseHelper
import com.google.firebase.database.DataSnapshot

/**
 * Callback that removes duplicate locally stored payslips of the employee in the given snapshot
 */
internal class CleanupDuplicatePayslipsListener(
    private val localDb: LocalDatabaseHelper
) : (DataSnapshot) -> Unit {
    
    override fun invoke(snapshot: DataSnapshot) {
        if (!snapshot.exists()) {
            Log.d("ViewPayslips", "No employee data found, skipping duplicate cleanup")
            return
        }
        
        // An absent idNo yields "", which ends the cleanup at the next check.
        val employeeId = snapshot.child("idNo").getValue(String::class.java) ?: ""
        if (employeeId.isEmpty()) {
            Log.d("ViewPayslips", "No employee ID found, skipping duplicate cleanup")
            return
        }
        
        // Get all local payslips for this employee
        val localPayslips = localDb.getAllPayslipsForEmployee(employeeId)
        if (localPayslips.isEmpty()) {
            return
        }
        
        Log.d("ViewPayslips", "Checking for duplicates in ${localPayslips.size} local payslips for employee: $employeeId")
        
        // Track seen IDs and find duplicates
        val seenIds = mutableSetOf<String>()
        val duplicatesToRemove = mutableListOf<String>()
        
        localPayslips.forEach { payslip ->
            try {
                // Takes the first key present among _localId, id and payslipId, so {"id":"p1"}
                // gives "p1". A payslip with none of these keys gives "" and is neither tracked
                // nor removed.
                val payslipId = payslip.optString("_localId", payslip.optString("id", payslip.optString("payslipId", "")))
                
                if (payslipId.isNotEmpty()) {
                    if (seenIds.contains(payslipId)) {
                        // An ID seen three times is queued twice, so deletePayslip is called twice
                        // with the same ID.
                        duplicatesToRemove.add(payslipId)
                        Log.d("ViewPayslips", "Found duplicate payslip ID: $payslipId")
                    } else {
                        seenIds.add(payslipId)
                    }
                }
            } catch (e: Exception) {
                // A failure on one payslip is logged, and the scan goes on with the rest.
                Log.e("ViewPayslips", "Error processing payslip for duplicate check: ${e.message}")
            }
        }
        
        // Remove duplicates
        if (duplicatesToRemove.isNotEmpty()) {
            Log.d("ViewPayslips", "Removing ${duplicatesToRemove.size} duplicate payslips")
            duplicatesToRemove.forEach { payslipId ->
                localDb.deletePayslip(payslipId)
                Log.d("ViewPayslips", "Removed duplicate payslip: $payslipId")
            }
            Log.d("ViewPayslips", "Duplicate cleanup completed")
        } else {
            Log.d("ViewPayslips", "No duplicates found in local storage")
        }
    }
}
