/*
 * Builds the payslip list shown on screen from a full read of the payslip records. Each child
 * becomes a SimplePayslip. Records without a key, records belonging to other employees (unless the
 * user is an admin), and records repeating an earlier employee/month/year/type combination are
 * dropped. The rest are grouped by employee, sorted newest first, handed to the adapter and saved
 * locally. An empty result or a cancelled read shows a status message and falls back to local
 * storage.
 */
package com.example.epayslip

import android.util.Log
import android.view.View

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class PayslipsListener(
    private val isAdmin: Boolean,
    private val userIdNo: String,
    private val activity: ViewPayslipsActivity
) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        Log.d("ViewPayslips", "Database query result: ${dataSnapshot.childrenCount} items")
        val tempPayslipList = mutableListOf<SimplePayslip>()
        val uniquePayslips = mutableSetOf<String>()

        for (payslipSnapshot in dataSnapshot.children) {
            try {
                Log.d("ViewPayslips", "Processing payslip: ${payslipSnapshot.key}")

                val periodYear = payslipSnapshot.child("periodYear").getValue(String::class.java) ?: ""
                val periodMonth = payslipSnapshot.child("periodMonth").getValue(String::class.java) ?: ""

                // The pay-period type may be stored under several key names. The first non-empty
                // one wins, in this order, and a record with none keeps an empty string.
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

                val payslip = SimplePayslip(
                    id = payslipSnapshot.key ?: "",
                    periodYear = periodYear,
                    periodMonth = periodMonth,
                    type1530 = type1530,
                    idNo = idNo
                )

                // For employee 123, month 05, year 2024 and type 15 the key is 123_05_2024_15. A
                // later record with those same fields but a different database key is skipped, so
                // the first one read is kept.
                val payslipKey = "${payslip.idNo}_${payslip.periodMonth}_${payslip.periodYear}_${payslip.type1530}"

                if (payslip.id.isNotEmpty()) {
                    // Non-admins see only records whose idNo equals userIdNo exactly; a record
                    // with no idNo matches only an empty userIdNo.
                    if (isAdmin || payslip.idNo == userIdNo) {
                        if (!uniquePayslips.contains(payslipKey)) {
                            tempPayslipList.add(payslip)
                            uniquePayslips.add(payslipKey)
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

        // Group by employee, then sort each group by year, month and type, newest first
        val sortedPayslips = tempPayslipList
            .groupBy { it.idNo }
            .flatMap { (_, payslips) ->
                payslips.sortedWith(
                    FetchType1530Comparator(FetchPeriodMonthComparator(FetchPeriodYearComparator()))
                )
            }

        // groupBy keeps employees in the order they were first read, so only payslips within one
        // employee are reordered; the list is then refilled in place.
        tempPayslipList.clear()
        tempPayslipList.addAll(sortedPayslips)

        if (isAdmin) {
            Log.d("ViewPayslips", "Total payslips found for admin: ${tempPayslipList.size}")
        } else {
            Log.d("ViewPayslips", "Total user payslips found: ${tempPayslipList.size}")
        }

        // An empty list can also mean filtering removed every record; this falls back to local
        // storage instead of clearing the adapter.
        if (tempPayslipList.isNotEmpty()) {
            activity.emptyStateLayout.visibility = View.GONE
            activity.payslipAdapter.updatePayslips(tempPayslipList)
            activity.savePayslipsToLocalStorage(tempPayslipList, isAdmin)
        } else {
            activity.showSyncStatus("No payslips record available yet", false)
            activity.loadPayslipsFromLocalStorage()
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        Log.e("ViewPayslips", "Database error: ${databaseError.message}")
        activity.showSyncStatus("Database error: ${databaseError.message}", false)
        activity.loadPayslipsFromLocalStorage()
    }
}
