/*
 * Turns a Firebase query result into the payslip list the activity shows. Each child snapshot is
 * parsed into a SimplePayslip, kept only for the current user unless in admin mode, and
 * deduplicated. The kept payslips are grouped by employee, sorted newest first, then handed to the
 * activity's adapter and saved locally. An empty result defers to the activity's
 * checkIfDatabaseHasPayslips, and a cancelled query shows the empty state.
 */
package com.example.epayslip

import android.util.Log
import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class PayslipsDataChangeListener(
    private val isAdmin: Boolean,
    private val userIdNo: String,
    private val activity: ViewPayslipsActivity
) : ValueEventListener {
    
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        Log.d("ViewPayslips", "Database query result: ${dataSnapshot.childrenCount} items")

        // Log the first item to see its structure
        if (dataSnapshot.childrenCount > 0) {
            // first() cannot throw here, since the enclosing check ensures at least one child.
            val firstItem = dataSnapshot.children.first()
            Log.d("ViewPayslips", "First payslip key: ${firstItem.key}")
            Log.d("ViewPayslips", "Available fields in first payslip:")
            firstItem.children.forEach { field ->
                Log.d("ViewPayslips", "  - ${field.key}: ${field.value}")
            }
        }

        val payslips = mutableListOf<SimplePayslip>()
        // Holds the composite keys of payslips already added. A later child with the same
        // employee, month, year and period type is dropped, so the first one in snapshot order
        // wins.
        val seenPayslips = mutableSetOf<String>() // Track unique payslips

        for (payslipSnapshot in dataSnapshot.children) {
            // A failure while reading one child is logged by the catch below and skips only that
            // child. The loop carries on with the rest.
            try {
                Log.d("ViewPayslips", "Processing payslip: ${payslipSnapshot.key}")
                
                // Get basic period fields
                val periodYear = payslipSnapshot.child("periodYear").getValue(String::class.java) ?: ""
                val periodMonth = payslipSnapshot.child("periodMonth").getValue(String::class.java) ?: ""
                
                // Try different possible field names for type1530
                var type1530 = payslipSnapshot.child("Type1530").getValue(String::class.java) ?: ""
                if (type1530.isEmpty()) {
                    type1530 = payslipSnapshot.child("type1530").getValue(String::class.java) ?: ""
                }
                if (type1530.isEmpty()) {
                    type1530 = payslipSnapshot.child("type_15_30").getValue(String::class.java) ?: ""
                }
                if (type1530.isEmpty()) {
                    type1530 = payslipSnapshot.child("payPeriod").getValue(String::class.java) ?: ""
                }
                if (type1530.isEmpty()) {
                    type1530 = payslipSnapshot.child("periodType").getValue(String::class.java) ?: ""
                }
                
                val idNo = payslipSnapshot.child("idNo").getValue(String::class.java) ?: ""
                
                Log.d("ViewPayslips", "Raw DB values - periodYear: '$periodYear', periodMonth: '$periodMonth', type1530: '$type1530', idNo: '$idNo'")
                
                // Debug: log the raw values of the type1530 candidate fields
                val type1530Field = payslipSnapshot.child("Type1530").value
                val type1530Alt1 = payslipSnapshot.child("type1530").value
                val type1530Alt2 = payslipSnapshot.child("type_15_30").value
                Log.d("ViewPayslips", "Field search result - Type1530: '$type1530Field', type1530: '$type1530Alt1', type_15_30: '$type1530Alt2'")
                
                // Create payslip with exact database values
                val payslip = SimplePayslip(
                    id = payslipSnapshot.key ?: "",
                    periodYear = periodYear,
                    periodMonth = periodMonth,
                    type1530 = type1530,
                    idNo = idNo
                )
                
                // Create unique key for duplicate detection
                val payslipKey = "${payslip.idNo}_${payslip.periodMonth}_${payslip.periodYear}_${payslip.type1530}"
                
                // A child whose key is missing gets an empty id and is never shown.
                if (payslip.id.isNotEmpty()) {
                    // For admin: check all users' payslips
                    // For regular users: check only their own payslips
                    val shouldDisplay = if (isAdmin) {
                        // Admin sees all payslips, but we want to avoid duplicates for the same employee/month/year/period
                        true // Allow all payslips but check for duplicates per employee
                    } else {
                        // Regular user sees only their own payslips
                        payslip.idNo == userIdNo
                    }
                    
                    if (shouldDisplay) {
                        // Check if we've already seen this payslip
                        if (!seenPayslips.contains(payslipKey)) {
                            payslips.add(payslip)
                            seenPayslips.add(payslipKey)
                            
                            if (isAdmin) {
                                Log.d("ViewPayslips", "Admin sees payslip: ${payslip.id} for employee: ${payslip.idNo}")
                            } else {
                                Log.d("ViewPayslips", "User payslip found: ${payslip.id} for employee: ${payslip.idNo}")
                            }
                        } else {
                            Log.d("ViewPayslips", "Skipping duplicate payslip: $payslipKey")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("ViewPayslips", "Error parsing payslip: ${e.message}")
            }
        }
        
        // groupBy keeps employees in the order their first payslip appeared. Within each employee,
        // payslips are ordered by year, then month number, then those with isSecondHalf true
        // before the rest, all descending. Year is compared as a string, so 2024 comes before
        // 2023.
        val sorted = payslips
            .groupBy { it.idNo }
            .flatMap { (_, employeePayslips) ->
                employeePayslips.sortedWith(compareByDescending<SimplePayslip> { it.periodYear }
                    .thenByDescending { activity.monthToNumber(it.periodMonth) }
                    .thenByDescending { it.isSecondHalf() })
            }

        // sorted is a new list built by flatMap, so clearing payslips does not empty it. The same
        // list object is then refilled in sorted order.
        payslips.clear()
        payslips.addAll(sorted)
        
        // Log summary of payslips found
        payslips.forEach { payslip ->
            if (payslip.isFirstHalf()) {
                Log.d("ViewPayslips", "15th payslip found: ${payslip.periodMonth} ${payslip.periodYear}")
            } else if (payslip.isSecondHalf()) {
                Log.d("ViewPayslips", "30th payslip found: ${payslip.periodMonth} ${payslip.periodYear}")
            } else {
                Log.d("ViewPayslips", "Other period payslip: ${payslip.type1530} for ${payslip.periodMonth} ${payslip.periodYear}")
            }
        }
        
        if (isAdmin) {
            Log.d("ViewPayslips", "Total payslips found for admin: ${payslips.size}")
        } else {
            Log.d("ViewPayslips", "Total user payslips found: ${payslips.size}")
        }
        
        // Display and the local save happen only when at least one payslip survived filtering and
        // deduplication. The adapter and savePayslipsToLocalStorage both receive this same sorted
        // list, and the save also gets the admin flag.
        if (payslips.isNotEmpty()) {
            activity.emptyStateLayout.visibility = View.GONE
            activity.payslipAdapter.updatePayslips(payslips)

            activity.savePayslipsToLocalStorage(payslips, isAdmin)

        } else {
            // With nothing to show, the activity decides what to display through
            // checkIfDatabaseHasPayslips.
            activity.checkIfDatabaseHasPayslips()
        }
    }
    
    override fun onCancelled(databaseError: DatabaseError) {
        Log.e("ViewPayslips", "Database error: ${databaseError.message}")
        // A cancelled or failed query never reaches the adapter; the activity switches straight to
        // its empty state.
        activity.showEmptyState()
    }
}
