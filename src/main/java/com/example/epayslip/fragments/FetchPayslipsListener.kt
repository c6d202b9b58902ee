/*
 * Receives a snapshot of payslip records and keeps those that belong to the requested employee, or
 * every record when isAdmin is true. Repeated records are dropped before the rest reach the
 * fragment. Each kept record becomes both a SimplePayslip for display and a JSONObject tagged with
 * _localId and _employeeId, and the JSON list is passed to downloadPayslipsToLocalStorage even
 * when it is empty. When nothing is kept, control passes to tryAlternativeEmployeeIdFields. A
 * cancelled read reports the error through showSyncStatus and then shows the empty state.
 */
package com.example.epayslip.fragments

import android.util.Log
import com.example.epayslip.SimplePayslip
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject

/**
 * Value event listener for fetching payslips
 */
class FetchPayslipsListener(
    private val employeeId: String,
    private val fragment: ViewPayslipsFragment,
    private val userRole: String,
    private val isAdmin: Boolean
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        Log.d(TAG, "Fetched ${dataSnapshot.childrenCount} payslips from database")
        Log.d(TAG, "Payslips snapshot exists: ${dataSnapshot.exists()}")
        Log.d(TAG, "Payslips snapshot has children: ${dataSnapshot.hasChildren()}")

        val payslipList = mutableListOf<SimplePayslip>()
        val jsonList = mutableListOf<JSONObject>()
        // Holds both raw child keys and composite period keys in one set, for example "p7" and
        // "E1_2024_3_30".
        val seenPayslipIds = mutableSetOf<String>()
        var payslipCount = 0
        var matchCount = 0

        dataSnapshot.children.forEach { snapshot ->
            val payslipId = snapshot.key ?: ""
            val payslipData = snapshot.value as? Map<*, *>
            payslipCount++

            Log.d(TAG, "Processing payslip $payslipCount: ID='$payslipId'")

            if (payslipData != null) {
                @Suppress("UNCHECKED_CAST")
                val payslipMap = payslipData as Map<String, Any?>
                Log.d(TAG, "Payslip $payslipId keys: ${payslipMap.keys.toList()}")

                val json = JSONObject(payslipMap)

                // Both finding the record's employee ID and comparing it with the requested one
                // are delegated to the fragment, so the matching rules live there.
                val payslipEmployeeId = fragment.resolvePayslipEmployeeId(payslipMap)
                Log.d(TAG, "Payslip $payslipId employee ID: '$payslipEmployeeId' (looking for: '$employeeId')")

                // With isAdmin true, every record that has map data is accepted regardless of its
                // employee ID.
                if (isAdmin || fragment.isSameEmployeeId(payslipEmployeeId, employeeId)) {
                    val year = payslipMap["periodYear"]?.toString() ?: ""
                    val month = payslipMap["periodMonth"]?.toString() ?: ""
                    // Because a missing type1530 defaults to "30", a record without it collides
                    // with one that is explicitly "30" for the same employee and period.
                    val type1530 = payslipMap["type1530"]?.toString() ?: "30"

                    // Create a unique key for this payslip (employee ID + year + month + type)
                    val payslipKey = "${payslipEmployeeId}_${year}_${month}_${type1530}"

                    // Check for duplicates
                    if (seenPayslipIds.contains(payslipId) || seenPayslipIds.contains(payslipKey)) {
                        // Two records with different keys but the same employee, year, month and
                        // type count as one. The first in snapshot order is kept, and the later
                        // one is neither stored nor shown.
                        Log.d(TAG, "⚠️ DUPLICATE: Skipping duplicate payslip - ID: $payslipId, Key: $payslipKey")
                        // return@forEach only leaves this lambda, so processing continues with the
                        // next child, as a continue would.
                        return@forEach // Skip this payslip
                    }

                    // Track this payslip
                    seenPayslipIds.add(payslipId)
                    seenPayslipIds.add(payslipKey)
                    matchCount++
                    Log.d(TAG, "✓ MATCH: Payslip $payslipId belongs to employee $payslipEmployeeId (Period: $year/$month, Type: $type1530)")

                    json.put("_localId", payslipId)
                    json.put("_employeeId", payslipEmployeeId)

                    val payslip = SimplePayslip(
                        id = payslipId,
                        periodYear = year,
                        periodMonth = month,
                        type1530 = type1530,
                        idNo = payslipEmployeeId,
                        createdDate = payslipMap["createdDate"]?.toString() ?: System.currentTimeMillis().toString()
                    )
                    payslipList.add(payslip)
                    jsonList.add(json)
                } else {
                    Log.d(TAG, "✗ SKIP: Payslip $payslipId belongs to different employee: '$payslipEmployeeId'")
                }
            } else {
                Log.w(TAG, "Payslip $payslipId has null data")
            }
        }

        Log.d(TAG, "Summary: Processed $payslipCount payslips, matched $matchCount for employee '$employeeId'")

        // Store the matched payslips locally
        fragment.downloadPayslipsToLocalStorage(jsonList, employeeId)

        // Display the fetched data if we found any
        if (payslipList.isNotEmpty()) {
            fragment.displayPayslipsFromDatabase(payslipList)
        } else {
            // An empty list covers both a missing node and a node where no record matched; either
            // way the alternative-field search runs next.
            Log.d(TAG, "No payslips found for employee '$employeeId' with 'idNo' field")
            // Try alternative employee ID fields
            fragment.tryAlternativeEmployeeIdFields(employeeId, userRole)
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        Log.e(TAG, "Database error: ${databaseError.message}")
        Log.e(TAG, "Error code: ${databaseError.code}")
        // Show error message
        fragment.showSyncStatus("Database error: ${databaseError.message}", false)
        // The list area ends in the same empty state as an employee with no payslips, and only the
        // status message tells the two apart.
        fragment.showEmptyState()
    }

    companion object {
        private const val TAG = "ViewPayslips"
    }
}
