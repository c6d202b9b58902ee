/*
 * Opens ViewPayslipsActivity as a signed-in admin, with three remote payslips seeded in setUp. The
 * first test shows that the list starts empty and fills only after a pull-to-refresh, which also
 * saves every payslip locally and reports how many. The second shows that on opening the screen
 * lists only what the local store holds, and that Clear All, once confirmed, replaces that content
 * with the remote payslips. Rows are read by adapter position after a forced layout tall enough to
 * attach every row.
 */
package com.example.epayslip

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The payslip records screen of an admin.
@RunWith(RobolectricTestRunner::class)
class ViewPayslipsActivityTest {
    @Before
    fun setUp() {
        TestData.reset()
        TestData.payslips()
        TestData.signIn("admin@example.com", "A1", role = "admin")
    }

    @Test
    fun swipeRefreshListsDatabasePayslipsAndRowOpensDetails() {
        val activity = Robolectric.buildActivity(ViewPayslipsActivity::class.java).setup().get()
        TestData.idle()
        val list = activity.findViewById<RecyclerView>(R.id.payslipsRecyclerView)
        // Before a refresh nothing is listed, even though the database already holds payslips.
        assertEquals(0, list.adapter!!.itemCount)

        // What the SwipeRefreshLayout calls on a pull
        val srl = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // mListener is a private field of SwipeRefreshLayout, hence the reflection. The field name
        // must match the library's.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestData.idle()

        val shown = rows(list)
        // Expected order: E1's second half, then E1's first half, then E2's payslip, each shown as
        // id and period.
        assertEquals(listOf("E1 03 2025 - 30th Day (16-31)", "E1 03 2025 - 15th Day (1-15)", "E2 03 2025 - 15th Day (1-15)"),
            shown.map { text(it, R.id.idNoText) + " " + text(it, R.id.periodText) })
        // Only E1's two payslips count for E1, so each payslip was stored under its own employee.
        assertEquals(2, LocalDatabaseHelper(activity).getPayslipCountForEmployee("E1"))
        // The status text is looked up from the decor view, so it can sit anywhere in the window.
        assertEquals("Downloaded and saved 3 complete payslips", text(activity.window.decorView, R.id.syncStatusText))

        // Row 0 is p2, so the details intent must carry p2 and its employee E1.
        shown[0].findViewById<View>(R.id.viewDetailsButton).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PayslipDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("p2", next.getStringExtra("payslip_id"))
        assertEquals("E1", next.getStringExtra("employee_id"))
    }

    @Test
    fun clearAllWipesLocalCopyAndReloadsFromDatabase() {
        // This payslip exists only locally, so it appears only if the screen reads the local
        // store.
        val stale = JSONObject(mapOf("idNo" to "E9", "periodYear" to "2024", "periodMonth" to "01", "type1530" to "15"))
        LocalDatabaseHelper(TestData.context).insertOrUpdatePayslip("old", "E9", stale, "1")
        val activity = Robolectric.buildActivity(ViewPayslipsActivity::class.java).setup().get()
        TestData.idle()
        val list = activity.findViewById<RecyclerView>(R.id.payslipsRecyclerView)
        // On opening, the list shows the local store alone, not the server's three payslips.
        assertEquals(listOf("E9"), rows(list).map { text(it, R.id.idNoText) })

        // Clear All is a text view inside the action bar's custom view, found by its text. single
        // fails if it is missing or duplicated.
        val buttons = activity.supportActionBar!!.customView as LinearLayout
        val clear = (0 until buttons.childCount).map { buttons.getChildAt(it) as TextView }.single { it.text == "Clear All" }
        clear.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()

        assertEquals(listOf("E1 03 2025 - 30th Day (16-31)", "E1 03 2025 - 15th Day (1-15)", "E2 03 2025 - 15th Day (1-15)"),
            rows(list).map { text(it, R.id.idNoText) + " " + text(it, R.id.periodText) })
        val local = LocalDatabaseHelper(activity)
        // The local-only row is gone, and all three server payslips are stored locally again.
        assertFalse(local.payslipExists("old"))
        assertEquals(listOf(true, true, true), listOf("p1", "p2", "p3").map { local.payslipExists(it) })
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * A height of 20000 px attaches every row, so findViewHolderForAdapterPosition returns a
     * holder for each. A shorter layout could leave a row without a holder, and the !! would
     * throw.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }
}
