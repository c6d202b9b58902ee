/*
 * Tests the admin's employee list in two ways. End to end through ViewEmployeesActivity, approving
 * or rejecting a pending employee after confirmation writes status, mdStatus and statusDescription
 * back to the database and refreshes that row. Directly through EmployeesAdapter, the status label
 * and buttons are derived from whichever of status, mdStatus and statusDescription carries a
 * decision. Rows are read after a forced measure and layout, because the RecyclerView creates
 * child views only during layout.
 */
package com.example.epayslip

import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ViewEmployeesActivityTest {
    @Before
    fun setUp() = TestData.reset()

    /**
     * Reads employees/<uid> back as the database holds it after the write.
     */
    private fun employee(uid: String) = TestData.read("employees/$uid") as Map<*, *>

    /**
     * Lays the list out on a 1080 by 4000 area so its rows are attached as children. It then picks
     * the single row whose ID label reads "ID: <idNo>", and single fails if no row or several rows
     * match.
     */
    private fun row(list: RecyclerView, idNo: String): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.idNoText).text == "ID: $idNo" }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Presses the positive button of the most recently shown dialog, which must be an AlertDialog.
     * It then idles so the resulting database write completes.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestData.idle()
    }

    @Test
    fun approveAndRejectWriteTheEmployeesStatus() {
        val pending = TestData.employee("new@x.com", "P1", status = "pending")
        val other = TestData.employee("bad@x.com", "P2", status = "pending")
        val activity = Robolectric.buildActivity(ViewEmployeesActivity::class.java).setup().get()
        TestData.idle()
        val list = activity.findViewById<RecyclerView>(R.id.employeesRecyclerView)
        // TestData leaves the middle name empty and uses the id as the last name, so the displayed
        // name is Ana P1.
        assertEquals("Ana P1", text(row(list, "P1"), R.id.employeeNameText))
        assertEquals("Status: Pending", text(row(list, "P1"), R.id.statusText))

        row(list, "P1").findViewById<View>(R.id.approveButton).performClick()
        confirm()
        assertEquals(listOf("approved", "A", "Active"),
            employee(pending).let { e -> listOf(e["status"], e["mdStatus"], e["statusDescription"]) })
        // The row is looked up again after the write, since the list is refreshed.
        assertEquals("Status: Approved", text(row(list, "P1"), R.id.statusText))

        row(list, "P2").findViewById<View>(R.id.rejectButton).performClick()
        confirm()
        assertEquals(listOf("rejected", "R", "Rejected"),
            employee(other).let { e -> listOf(e["status"], e["mdStatus"], e["statusDescription"]) })
        assertEquals("Status: Rejected", text(row(list, "P2"), R.id.statusText))
    }

    @Test
    fun statusLabelsAndButtons() {
        // The click handler does nothing, because only binding is checked.
        val adapter = EmployeesAdapter { _, _ -> }
        // Per the expected labels, approval can come from status approved, from mdStatus A after
        // trimming spaces, or from statusDescription Active. Rejection comes from status rejected
        // or mdStatus 0, but status approved outranks mdStatus 0. Anything else, including empty
        // or unknown text, counts as pending.
        val employees = listOf(
            Employee(status = "approved", role = "admin"), Employee(mdStatus = " A "), Employee(statusDescription = "Active"),
            Employee(status = "rejected"), Employee(mdStatus = "0"), Employee(status = "approved", mdStatus = "0"),
            Employee(status = "pending"), Employee(status = "", role = ""), Employee(status = "on hold"))
        adapter.updateEmployees(employees)
        // One holder for every row, as the list recycles them: each bind must reset what the last one set.
        val holder = adapter.createViewHolder(FrameLayout(ContextThemeWrapper(TestData.context, R.style.Theme_EPayslip)), 0)
        val shown = employees.indices.map { i ->
            adapter.bindViewHolder(holder, i)
            val v = holder.itemView
            val approve = v.findViewById<TextView>(R.id.approveButton)
            val buttons = listOf(approve, v.findViewById<View>(R.id.rejectButton))
                .joinToString(",") { b -> if (b.visibility != View.VISIBLE) "-" else (b as TextView).text }
            "${text(v, R.id.statusText)}|$buttons"
        }
        // Approved rows hide both buttons, rejected rows show only Re-approve, and pending rows
        // show Approve and Reject.
        assertEquals(listOf(
            "Status: Approved|-,-", "Status: Approved|-,-", "Status: Approved|-,-",
            "Status: Rejected|Re-approve,-", "Status: Rejected|Re-approve,-", "Status: Approved|-,-",
            "Status: Pending|Approve,Reject", "Status: Pending|Approve,Reject", "Status: Pending|Approve,Reject"), shown)
        // The last bound row has an empty role, so the label is just the prefix. Rebinding row 0
        // shows admin capitalised.
        assertEquals("Role: ", text(holder.itemView, R.id.roleText))
        adapter.bindViewHolder(holder, 0)
        assertEquals("Role: Admin", text(holder.itemView, R.id.roleText))
    }
}
