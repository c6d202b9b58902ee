/*
 * Collects the payroll rows in a database snapshot that belong to one year and month, and
 * optionally to one type1530 value, then hands them to a PayslipDetailsActivity. The activity
 * turns each matching child map into a PayrollItem. The batch is appended to the activity's
 * periodPayrollItems, and the details are redrawn from payslipJson with the source "database".
 */
package com.example.epayslip

import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import org.json.JSONObject

class PayslipBreakdownListener(
    private val year: String,
    private val month: String,
    private val type1530: String,
    private val activity: PayslipDetailsActivity,
    private val payslipJson: JSONObject
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val itemsForPeriod = mutableListOf<PayslipDetailsActivity.PayrollItem>()
        // Each field is read in camel case first, with a lowercase key as fallback. A missing
        // field becomes "", so such a row matches only when the wanted value is empty too.
        snapshot.children.forEach { child ->
            val childYear = child.child("periodYear").value?.toString()
                ?: child.child("periodyear").value?.toString() ?: ""
            val childMonth = child.child("periodMonth").value?.toString()
                ?: child.child("periodmonth").value?.toString() ?: ""
            val childType = child.child("Type1530").value?.toString()
                ?: child.child("type1530").value?.toString() ?: ""

            if (childYear == year && childMonth == month) {
                // An empty type1530 accepts every row in the period, whether it is Day 15 or Day
                // 30.
                if (type1530.isEmpty() || childType == type1530) {
                    // A child whose value is not a map is skipped, and return@forEach moves on to
                    // the next child only.
                    val data = child.value as? Map<*, *> ?: return@forEach
                    activity.createPayrollItemFromMap(data as Map<String, Any?>)?.let { item ->
                        itemsForPeriod.add(item)
                    }
                }
            }
        }
        // When no row matches, the activity's items stay as they are and the details are not
        // redrawn.
        if (itemsForPeriod.isNotEmpty()) {
            // The new rows are added after the items already held, not in place of them.
            activity.periodPayrollItems = activity.periodPayrollItems + itemsForPeriod
            Log.d("PayslipDetails", "Added ${itemsForPeriod.size} period-matched rows from database (total ${activity.periodPayrollItems.size})")
            activity.displayPayslipDetails(payslipJson, "database")
        }
    }

    override fun onCancelled(error: DatabaseError) {
        Log.e("PayslipDetails", "Error loading breakdown rows for period: ${error.message}")
    }
}
