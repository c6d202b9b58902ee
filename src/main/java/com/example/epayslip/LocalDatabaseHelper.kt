/*
 * Payslips live in SQLite, with a one-row table for the last sync time and status. Writes replace
 * rows by payslip key. Reads parse the stored JSON text, and list reads order rows by
 * created_date. Duplicate handling builds one content key from year, month and Type1530, and
 * payslipExistsByContent and cleanupDuplicatePayslips both use that same key, so they agree on
 * which payslips count as equal.
 */
package com.example.epayslip

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import org.json.JSONObject

/**
 * Local SQLite copy of the payslips for offline viewing. Each row keeps the payslip key (id), the
 * employee it belongs to and the payslip as JSON text, which always carries "_localId" = key.
 * Rows are read newest created_date first.
 */
class LocalDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "epayslip_local.db"
        private const val DATABASE_VERSION = 1

        private const val TABLE_PAYSLIPS = "payslips"
        private const val COLUMN_ID = "id"
        private const val COLUMN_EMPLOYEE_ID = "employee_id"
        private const val COLUMN_PAYSLIP_DATA = "payslip_data"
        /**
         * created_date is TEXT, so DESC sorts by string order. Newest-first only holds if the
         * stored format's text order matches time order, such as zero-padded year-month-day.
         */
        private const val COLUMN_CREATED_DATE = "created_date"

        private const val TABLE_SYNC_STATUS = "sync_status"
        private const val COLUMN_LAST_SYNC_TIME = "last_sync_time"
        private const val COLUMN_STATUS = "status"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_PAYSLIPS (" +
                "$COLUMN_ID TEXT PRIMARY KEY, " +
                "$COLUMN_EMPLOYEE_ID TEXT, " +
                "$COLUMN_PAYSLIP_DATA TEXT, " +
                "$COLUMN_CREATED_DATE TEXT)"
        )
        // One row (id 1) holds the last sync
        db.execSQL(
            "CREATE TABLE $TABLE_SYNC_STATUS (" +
                "id INTEGER PRIMARY KEY, " +
                "$COLUMN_LAST_SYNC_TIME TEXT, " +
                "$COLUMN_STATUS TEXT)"
        )
    }

    /**
     * Any version change drops both tables and rebuilds them empty, so cached payslips and the
     * sync record are lost until the next sync.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PAYSLIPS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SYNC_STATUS")
        onCreate(db)
    }

    /**
     * Stores the payslip under its key, replacing any row with the same key. The stored JSON gets
     * "_localId" = payslipId.
     */
    fun insertOrUpdatePayslip(payslipId: String, employeeId: String, payslipData: JSONObject, createdDate: String) {
        // Parsing a copy from toString leaves the caller's JSONObject untouched when _localId is
        // added. cleanupDuplicatePayslips reads _localId back to know which row to delete.
        val json = JSONObject(payslipData.toString()).put("_localId", payslipId)
        val values = ContentValues().apply {
            put(COLUMN_ID, payslipId)
            put(COLUMN_EMPLOYEE_ID, employeeId)
            put(COLUMN_PAYSLIP_DATA, json.toString())
            put(COLUMN_CREATED_DATE, createdDate)
        }
        // CONFLICT_REPLACE removes the existing row with the same id and inserts this one, so
        // syncing a payslip again overwrites it instead of failing.
        writableDatabase.insertWithOnConflict(TABLE_PAYSLIPS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun payslipExists(payslipId: String): Boolean {
        readableDatabase.query(
            TABLE_PAYSLIPS, arrayOf(COLUMN_ID), "$COLUMN_ID = ?", arrayOf(payslipId),
            null, null, null
        ).use { return it.moveToFirst() }
    }

    /**
     * True when a stored payslip of the employee has the same year, month and Type1530/type1530
     */
    fun payslipExistsByContent(payslipData: Map<String, Any?>, employeeId: String): Boolean {
        // Missing fields become empty strings, and Type1530 is used before type1530 when it is
        // non-null. Example: periodYear 2024, periodMonth 3 and Type1530 "A" give the key
        // "2024_3_A".
        val key = contentKey(
            payslipData["periodYear"]?.toString() ?: "",
            payslipData["periodMonth"]?.toString() ?: "",
            (payslipData["Type1530"] ?: payslipData["type1530"])?.toString() ?: ""
        )
        // Loads and parses every stored payslip of the employee, so the cost grows with that
        // employee's payslip count.
        return getAllPayslipsForEmployee(employeeId).any { contentKey(it) == key }
    }

    fun getPayslipById(payslipId: String): JSONObject? {
        readableDatabase.query(
            TABLE_PAYSLIPS, arrayOf(COLUMN_PAYSLIP_DATA), "$COLUMN_ID = ?", arrayOf(payslipId),
            null, null, null
        ).use {
            // A stored value that does not parse throws here. getAllPayslipsForEmployee instead
            // logs such a value and skips it.
            return if (it.moveToFirst()) JSONObject(it.getString(0)) else null
        }
    }

    /**
     * The employee's payslips, newest created_date first
     */
    fun getAllPayslipsForEmployee(employeeId: String): List<JSONObject> {
        val payslips = mutableListOf<JSONObject>()
        readableDatabase.query(
            TABLE_PAYSLIPS, arrayOf(COLUMN_PAYSLIP_DATA), "$COLUMN_EMPLOYEE_ID = ?", arrayOf(employeeId),
            null, null, "$COLUMN_CREATED_DATE DESC"
        ).use {
            while (it.moveToNext()) {
                // A row whose text fails to parse is logged and left out, so the list can be
                // shorter than getPayslipCountForEmployee.
                try {
                    payslips.add(JSONObject(it.getString(0)))
                } catch (e: Exception) {
                    Log.e("LocalDatabase", "Error parsing stored payslip: ${e.message}")
                }
            }
        }
        return payslips
    }

    fun getPayslipCountForEmployee(employeeId: String): Int {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_PAYSLIPS WHERE $COLUMN_EMPLOYEE_ID = ?", arrayOf(employeeId)
        ).use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    fun getMostRecentPayslipForEmployee(employeeId: String): JSONObject? {
        // Relies on the newest-first order of getAllPayslipsForEmployee. Returns null when the
        // employee has no rows, or none of them parse.
        return getAllPayslipsForEmployee(employeeId).firstOrNull()
    }

    fun deletePayslip(payslipId: String): Boolean {
        return writableDatabase.delete(TABLE_PAYSLIPS, "$COLUMN_ID = ?", arrayOf(payslipId)) > 0
    }

    fun clearAllPayslipData(): Boolean {
        return try {
            // A null where clause deletes every payslip row of every employee. The sync_status row
            // is kept.
            writableDatabase.delete(TABLE_PAYSLIPS, null, null)
            true
        } catch (e: Exception) {
            Log.e("LocalDatabase", "Error clearing payslips: ${e.message}")
            false
        }
    }

    fun updateSyncStatus(syncTime: String, status: String) {
        val values = ContentValues().apply {
            put("id", 1)
            put(COLUMN_LAST_SYNC_TIME, syncTime)
            put(COLUMN_STATUS, status)
        }
        writableDatabase.insertWithOnConflict(TABLE_SYNC_STATUS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Time given to the last updateSyncStatus, or null before any
     */
    fun getLastSyncTime(): String? {
        readableDatabase.query(
            TABLE_SYNC_STATUS, arrayOf(COLUMN_LAST_SYNC_TIME), "id = ?", arrayOf("1"),
            null, null, null
        ).use { return if (it.moveToFirst()) it.getString(0) else null }
    }

    /**
     * Keeps the earliest stored payslip of each year, month and type of the employee and deletes
     * the later copies. Returns how many were deleted.
     */
    fun cleanupDuplicatePayslips(employeeId: String): Int {
        val seen = mutableSetOf<String>()
        var removed = 0
        // Reversing the newest-first list visits the oldest first, so the first copy of each key
        // added to seen is the earliest, and only later copies are deleted. Example: rows r1, r2
        // and r3 sharing key "2024_3_A", created in that order, delete r2 and r3 and return 2.
        for (payslip in getAllPayslipsForEmployee(employeeId).asReversed()) {
            if (!seen.add(contentKey(payslip))) {
                if (deletePayslip(payslip.optString("_localId", ""))) removed++
            }
        }
        return removed
    }

    private fun contentKey(payslip: JSONObject): String {
        // The fallback chain prefers Type1530 over type1530, the same choice as the map-based key
        // in payslipExistsByContent.
        return contentKey(
            payslip.optString("periodYear", ""),
            payslip.optString("periodMonth", ""),
            payslip.optString("Type1530", payslip.optString("type1530", ""))
        )
    }

    private fun contentKey(year: String, month: String, type1530: String) = "${year}_${month}_$type1530"
}
