/*
 * Checks the payslips tab that MainActivity hosts for a signed-in employee. Opening it syncs only
 * that employee's payslips into the local store and lists them newest first. Later writes to the
 * remote payslips appear without a refresh, and the delete-all button empties both the list and
 * the store after confirmation. Every test starts from payslipsTab, which seeds the database,
 * signs E1 in and asserts that the fragment is really in the container before anything else runs.
 */
package com.example.epayslip

import android.content.Context
import android.content.Intent
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.epayslip.fragments.ViewPayslipsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ViewPayslipsFragmentTest {
    @Before
    fun setUp() = TestData.reset()

    // MainActivity opened on the payslips tab, as the notification tap and UserActivity open it.
    private fun payslipsTab(): MainActivity {
        TestData.signIn("e1@example.com", "E1")
        TestData.payslips()
        // The show_view_payslips extra selects the tab that the assertion below checks.
        val intent = Intent(TestData.context, MainActivity::class.java).putExtra("show_view_payslips", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestData.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ViewPayslipsFragment)
        return activity
    }

    /**
     * Each call measures and lays out the list again, so rows added since the previous call get
     * views.
     */
    private fun list(activity: MainActivity): RecyclerView =
        activity.findViewById<RecyclerView>(R.id.payslipsRecyclerView).apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 4000)
        }

    /**
     * Each row is rendered as period then id, e.g. 03 2025 - 30th Day (16-31) E1.
     */
    private fun rows(activity: MainActivity): List<String> {
        val rv = list(activity)
        return (0 until rv.adapter!!.itemCount).map { i ->
            val row = rv.findViewHolderForAdapterPosition(i)!!.itemView
            row.findViewById<TextView>(R.id.periodText).text.toString() + " " + row.findViewById<TextView>(R.id.idNoText).text
        }
    }

    @Test
    fun syncsOwnPayslipsNewestFirstFollowsUpdatesAndOpensDetails() {
        val activity = payslipsTab()
        assertEquals(listOf("03 2025 - 30th Day (16-31) E1", "03 2025 - 15th Day (1-15) E1"), rows(activity))
        val local = LocalDatabaseHelper(activity)
        assertEquals(setOf("p1", "p2"), local.getAllPayslipsForEmployee("E1").map { it.getString("_localId") }.toSet())
        // E2's payslip p3 is not copied into the local store.
        assertEquals(0, local.getPayslipCountForEmployee("E2"))

        // New payslips of E1 written on the server show up without a refresh, months in numeric order
        TestData.db.child("payslips").child("p4").setValue(TestData.payslip("E1", "9", "15", 4_000L, "1700.00"))
        TestData.db.child("payslips").child("p5").setValue(TestData.payslip("E1", "10", "15", 5_000L, "1800.00"))
        TestData.idle()
        // Compared as strings, "9" would rank above "10" in a newest-first list, so this order
        // needs numeric comparison.
        assertEquals(listOf("10 2025 - 15th Day (1-15) E1", "9 2025 - 15th Day (1-15) E1"), rows(activity).take(2))
        // p5, p4, p2 and p1 are listed, which makes four rows.
        assertEquals(4, rows(activity).size)
        assertTrue(local.payslipExists("p4"))

        // Position 2 comes after p5 and p4, so it holds p2, whose id and employee the intent must
        // carry.
        list(activity).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.viewDetailsButton).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PayslipDetailsActivity::class.java.name, next.component?.className)
        assertEquals("p2", next.getStringExtra("payslip_id"))
        assertEquals("E1", next.getStringExtra("employee_id"))
    }

    @Test
    fun deleteAllAfterConfirmationEmptiesTheLocalList() {
        val activity = payslipsTab()
        assertEquals(2, list(activity).adapter!!.itemCount)
        // Offline, so the app does not download the payslips again right after the delete
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(false)

        activity.findViewById<View>(R.id.deleteAllButton).performClick()
        TestData.idle()
        // The confirmation dialog is taken as the latest dialog shown after the click.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()

        // Once the list has no rows, the empty-state view must be visible.
        assertEquals(0, list(activity).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyStateLayout).visibility)
        assertEquals(0, LocalDatabaseHelper(activity).getPayslipCountForEmployee("E1"))
    }
}
