/*
 * Saves one payslip's full record from the database into the activity's local store and reports
 * the outcome through the callback. The snapshot's map becomes JSON, is tagged with the local ID,
 * employee ID and download time, and is written with insertOrUpdatePayslip. The callback gets true
 * only after that write returns. A missing node, a value that is not a map, a thrown exception or
 * a cancelled read each give false.
 */
package com.example.epayslip

import android.util.Log

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import org.json.JSONObject

class PayslipDetailsListener(
    private val payslipId: String,
    private val employeeId: String,
    private val activity: ViewPayslipsActivity,
    private val callback: (Boolean) -> Unit
) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        try {
            if (dataSnapshot.exists()) {
                // A leaf value such as a plain string fails this safe cast and becomes null
                // instead of throwing.
                val data = dataSnapshot.value as? Map<*, *>
                if (data != null) {
                    val completeJson = JSONObject(data).apply {
                        put("_localId", payslipId)
                        put("_employeeId", employeeId)
                        put("_downloadedAt", System.currentTimeMillis())
                    }

                    val createdDate = System.currentTimeMillis().toString()
                    activity.localDb.insertOrUpdatePayslip(payslipId, employeeId, completeJson, createdDate)
                    callback(true)
                } else {
                    callback(false)
                }
            } else {
                callback(false)
            }
        } catch (e: Exception) {
            Log.e("ViewPayslips", "Error processing complete payslip details: ${e.message}")
            callback(false)
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        Log.e("ViewPayslips", "Error fetching complete payslip details: ${databaseError.message}")
        callback(false)
    }
}
