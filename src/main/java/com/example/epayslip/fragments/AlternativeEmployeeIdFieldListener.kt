/*
 * Handles the result of one query among several that each look for an employee's payslips under a
 * different field name. All instances of the query share the two atomic counters, so whichever
 * callback brings queryCount up to alternativeFields.size can tell whether every query came back
 * empty. A non-empty result is turned into SimplePayslip objects for display and into JSONObjects
 * tagged with _localId and _employeeId for local storage, and both lists go to the fragment.
 */
package com.example.epayslip.fragments

import android.util.Log
import com.example.epayslip.SimplePayslip
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Value event listener for alternative employee ID fields
 */
class AlternativeEmployeeIdFieldListener(
    private val queryCount: AtomicInteger,
    private val totalFound: AtomicInteger,
    private val fieldName: String,
    private val fragment: ViewPayslipsFragment,
    private val employeeId: String,
    private val alternativeFields: List<String>
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Incremented before anything else, so a query that finds nothing still counts toward the
        // completion test below.
        queryCount.incrementAndGet()
        val count = dataSnapshot.childrenCount
        // Accumulates across all field queries; once any query adds a non-zero count, the empty
        // state can no longer be shown.
        totalFound.addAndGet(count.toInt())

        Log.d(TAG, "Field '$fieldName' found $count payslips")

        if (count > 0L) {
            Log.d(TAG, "✓ SUCCESS: Found payslips using field '$fieldName'")
            val payslipList = mutableListOf<SimplePayslip>()
            val jsonList = mutableListOf<JSONObject>()

            dataSnapshot.children.forEach { snapshot ->
                val payslipId = snapshot.key ?: ""
                // Children whose value is not a map are skipped here but were already counted in
                // totalFound, so they still suppress the empty state.
                val payslipData = snapshot.value as? Map<*, *>

                if (payslipData != null) {
                    @Suppress("UNCHECKED_CAST")
                    val payslipMap = payslipData as Map<String, Any?>
                    val json = JSONObject(payslipMap)

                    // The stored ID comes from this query's own field, so with fieldName "staffNo"
                    // a child holding {"staffNo": 42} gets idNo "42"; a missing field gives "".
                    val payslipEmployeeId = payslipMap[fieldName]?.toString() ?: ""
                    json.put("_localId", payslipId)
                    json.put("_employeeId", payslipEmployeeId)

                    // Missing period fields become "", a missing type1530 becomes "30", and a
                    // missing createdDate takes the current time, so reading the same record twice
                    // can give different createdDate values.
                    val payslip = SimplePayslip(
                        id = payslipId,
                        periodYear = payslipMap["periodYear"]?.toString() ?: "",
                        periodMonth = payslipMap["periodMonth"]?.toString() ?: "",
                        type1530 = payslipMap["type1530"]?.toString() ?: "30",
                        idNo = payslipEmployeeId,
                        createdDate = payslipMap["createdDate"]?.toString() ?: System.currentTimeMillis().toString()
                    )
                    payslipList.add(payslip)
                    jsonList.add(json)
                }
            }

            // Download payslips
            fragment.downloadPayslipsToLocalStorage(jsonList, employeeId)
            // Called once per query that found payslips, so if two field names both match, the
            // fragment receives two separate lists.
            fragment.displayPayslipsFromDatabase(payslipList)
        }

        // If this is the last query and we found nothing, show empty state
        if (queryCount.get() == alternativeFields.size && totalFound.get() == 0) {
            Log.d(TAG, "No payslips found with any alternative field names")
            fragment.showEmptyState()
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        queryCount.incrementAndGet()
        Log.e(TAG, "Error with field '$fieldName': ${databaseError.message}")
        // A failed query counts toward completion like an empty one; if it is the last to finish
        // and earlier queries found payslips, the empty state is not shown.
        if (queryCount.get() == alternativeFields.size && totalFound.get() == 0) {
            fragment.showEmptyState()
        }
    }

    companion object {
        private const val TAG = "ViewPayslips"
    }
}
