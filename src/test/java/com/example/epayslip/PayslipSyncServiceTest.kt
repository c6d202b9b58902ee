/*
 * Checks the offline side of payslip syncing against a seeded remote database and the app's local
 * store. The first test signs E1 in, seeds three remote payslips, runs one sync through the
 * callback and idles the main looper so the asynchronous results land before anything is asserted.
 * It then checks counts, statistics, lookups, duplicate cleanup, deletion and a full wipe in that
 * order, and each step depends on the store the previous one left. The second test drives the
 * local store directly and shows that duplicates are matched by employee, year, month and
 * half-month type, whichever capitalisation the type key uses.
 */
package com.example.epayslip

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayslipSyncServiceTest {
    @Before
    fun setUp() = TestData.reset()

    /**
     * Builds the minimal payslip JSON the local store needs for matching. The key parameter lets a
     * test store the half-month type under a differently capitalised field name, e.g. json("03",
     * "15", "Type1530").
     */
    private fun json(month: String, type: String, key: String = "type1530") =
        JSONObject(mapOf("idNo" to "E1", "periodYear" to "2025", "periodMonth" to month, key to type))

    @Test
    fun offlineQueriesAnswerFromTheSyncedStore() {
        TestData.signIn("e1@example.com", "E1")
        TestData.payslips()
        val service = PayslipSyncService(TestData.context)
        var synced = -1
        service.syncPayslipsForCurrentUser(object : PayslipSyncService.SyncCallback {
            override fun onSyncStarted() {}
            override fun onSyncCompleted(syncedCount: Int) { synced = syncedCount }
            override fun onSyncError(error: String) {}
        })
        // Until the looper idles the sync listeners have not run, so synced would still be -1.
        TestData.idle()

        // Only p1 and p2 belong to E1, because p3 is E2's, so two payslips are synced.
        assertEquals(2, synced)
        assertEquals(2, service.getLocalPayslipCount())
        assertTrue(service.getSyncStatistics().startsWith("Local payslips: 2, Last sync: "))
        assertFalse(service.getSyncStatistics().endsWith("Never"))
        // p2, the second half of March, is expected to be reported ahead of p1.
        assertEquals("03 2025 - Type 30", service.getMostRecentPayslipInfo())
        assertEquals("1500.00", service.getLocalPayslipById("p1")!!.getString("netPay"))
        assertNull(service.getLocalPayslipById("p3"))
        val layout = service.verifyPayslipLayoutCompleteness()
        // The whole layout report is passed as the assertion message, so a failure shows its text.
        assertTrue(layout, layout.contains("Total payslips: 2") && layout.contains("Layout completeness: Incomplete"))

        // A second copy of the second half of March: the newest copy stays
        LocalDatabaseHelper(TestData.context).insertOrUpdatePayslip("p2b", "E1", json("03", "30"), "3000")
        // p2 and p2b share E1, 2025, 03 and type 30, so exactly one row is removed and p1 is
        // untouched.
        assertEquals(1, service.cleanupDuplicates())
        assertEquals(setOf("p1", "p2b"), service.getLocalPayslipsForCurrentUser().map { it.getString("_localId") }.toSet())

        assertTrue(service.deleteMostRecentPayslip())
        assertNull(service.getLocalPayslipById("p2b"))
        // With p2b deleted, only p1 is left, so its first-half period becomes the most recent.
        assertEquals("03 2025 - Type 15", service.getMostRecentPayslipInfo())

        assertTrue(service.clearAllPayslipData())
        assertEquals(0, service.getLocalPayslipCount())
        assertNull(service.getMostRecentPayslipInfo())
        // Once the store is empty, deleting the most recent payslip returns false rather than
        // failing.
        assertFalse(service.deleteMostRecentPayslip())
    }

    @Test
    fun localStoreFindsAndCleansDuplicatesByPeriodAndType() {
        val local = LocalDatabaseHelper(TestData.context)
        local.insertOrUpdatePayslip("a", "E1", json("03", "15"), "1000")
        local.insertOrUpdatePayslip("b", "E1", json("03", "30"), "2000")

        // The type matches whether the query spells the key Type1530 or type1530.
        assertTrue(local.payslipExistsByContent(mapOf("periodYear" to "2025", "periodMonth" to "03", "Type1530" to "15"), "E1"))
        assertTrue(local.payslipExistsByContent(mapOf("periodYear" to "2025", "periodMonth" to "03", "type1530" to "30"), "E1"))
        // The same period under another employee does not count as existing.
        assertFalse(local.payslipExistsByContent(mapOf("periodYear" to "2025", "periodMonth" to "03", "type1530" to "15"), "E2"))
        assertFalse(local.payslipExistsByContent(mapOf("periodYear" to "2025", "periodMonth" to "04", "type1530" to "15"), "E1"))
        assertFalse(local.payslipExistsByContent(mapOf("periodYear" to "2024", "periodMonth" to "03", "type1530" to "15"), "E1"))

        // Two later copies of "a" (one keyed Type1530) and one of E2 with the same period
        local.insertOrUpdatePayslip("a2", "E1", json("03", "15", "Type1530"), "3000")
        local.insertOrUpdatePayslip("a3", "E1", json("03", "15"), "4000")
        local.insertOrUpdatePayslip("e2", "E2", json("03", "15"), "5000")
        // a2 and a3 duplicate a, while e2 belongs to E2 and must survive, so exactly 2 rows are
        // removed.
        assertEquals(2, local.cleanupDuplicatePayslips("E1"))
        // The survivor of the a group is a itself, and it is listed after b.
        assertEquals(listOf("b", "a"), local.getAllPayslipsForEmployee("E1").map { it.getString("_localId") })
        assertTrue(local.payslipExists("e2"))
        // A second cleanup finds nothing left to remove.
        assertEquals(0, local.cleanupDuplicatePayslips("E1"))
    }
}
