/*
 * Checks PayslipBackgroundSyncService under Robolectric. Once started with an employee session, it
 * copies that employee's payslips from the database's payslips node into LocalDatabaseHelper as
 * they appear, and skips other employees' payslips. Starting it twice and then destroying it must
 * leave no listener copying payslips afterwards.
 */
package com.example.epayslip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayslipBackgroundSyncServiceTest {
    @Before
    fun setUp() = TestData.reset()

    @Test
    fun storesANewPayslipOfTheUserInSqliteWhenPayslipsChange() {
        TestData.signIn("e1@example.com", "E1")
        Robolectric.buildService(PayslipBackgroundSyncService::class.java).create().startCommand(0, 1)
        TestData.idle()
        val local = LocalDatabaseHelper(TestData.context)
        // Nothing is stored locally yet, so the later true result can only come from the change
        // listener.
        assertFalse(local.payslipExists("p1"))

        TestData.db.child("payslips").child("p1").setValue(TestData.payslip("E1", "03", "15", 1_000L, "1500.00"))
        TestData.db.child("payslips").child("p3").setValue(TestData.payslip("E2", "03", "15", 3_000L, "900.00"))
        TestData.idle()

        assertTrue(local.payslipExists("p1"))
        assertEquals("1500.00", local.getAllPayslipsForEmployee("E1").single().getString("netPay"))
        // p3 belongs to E2, so it is not stored for the E1 session.
        assertFalse(local.payslipExists("p3"))
    }

    @Test
    fun aSecondStartLeavesNoListenerBehindOnceStopped() {
        TestData.signIn("e1@example.com", "E1")
        val service = Robolectric.buildService(PayslipBackgroundSyncService::class.java).create().startCommand(0, 1)
        // A second start command on the same instance; destroy must remove whatever both starts
        // attached.
        service.startCommand(0, 2)
        TestData.idle()
        service.destroy()

        TestData.db.child("payslips").child("p1").setValue(TestData.payslip("E1", "03", "15", 1_000L, "1500.00"))
        TestData.idle()
        assertFalse(LocalDatabaseHelper(TestData.context).payslipExists("p1"))
    }
}
