/*
 * Opens PayslipDetailsActivity with a payslip_id and employee_id and reads the rendered rows. It
 * also calls displayPayslipDetails directly with JSON to check the adapter's list. Payslips come
 * either from the database, after which a local copy is kept, or from LocalDatabaseHelper alone.
 * start() lays the list out tall enough that every adapter position has a view holder, which
 * rows() needs because it dereferences each one with !!. Breakdown rows are compared as "code
 * description amount" text built from the payroll table's children.
 */
package com.example.epayslip

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The payslip details screen, and the rules it builds its sections and Account Breakdown with.
@RunWith(RobolectricTestRunner::class)
class PayslipDetailsActivityTest {
    @Before
    fun setUp() {
        TestData.reset()
    }

    @Test
    fun showsDatabasePayslipWithSectionsAndBreakdownRows() {
        TestData.payslips()
        val screen = start("p1")
        assertTrue(texts(screen, R.id.sectionTitleText).containsAll(listOf("Employee Information", "Period Information", "Net Pay")))
        // The value is shown with a ₱ prefix under the field label NetPay.
        assertEquals("₱1500.00", valueOf(screen, "NetPay"))
        assertEquals(listOf("101 Basic Pay 2000.00", "201 Tax -400.00"), tableRows(screen))
        // Viewing a database payslip also leaves a local copy of it.
        assertTrue(LocalDatabaseHelper(TestData.context).payslipExists("p1"))

        // Without breakdown fields the table has no rows
        TestData.db.child("payslips").child("p9").setValue(mapOf("idNo" to "E1", "periodYear" to "2025", "periodMonth" to "04",
            "type1530" to "15", "netPay" to "700.00"))
        TestData.idle()
        // Collects the children of every payroll table; an empty list means no table or a table
        // without rows.
        assertEquals(emptyList<String>(), rows(start("p9")).mapNotNull { it.findViewById<LinearLayout>(R.id.payrollTableRows) }
            .flatMap { table -> (0 until table.childCount).map { table.getChildAt(it) } })
    }

    @Test
    fun expandsNumberedRowsOfTheDescriptionsIndexFromTheSamePeriod() {
        // Uses a capitalised Type1530 and numbered fields led by the digit (1rate, 1hrs, 1amount).
        // Each number gives one table row repeating the shared accountCode and accountDescription.
        TestData.db.child("payslips").child("p5").setValue(mapOf("employeeId" to "E1", "idNo" to "E1", "periodYear" to "2025",
            "periodMonth" to "05", "Type1530" to "15", "netPay" to "700.00", "accountCode" to "0102",
            "accountDescription" to "Regular Day OT 1", "1rate" to "1.25", "1hrs" to "5", "1amount" to "542.97",
            "2rate" to "1.30", "2hrs" to "2", "2amount" to "200.00"))
        TestData.idle()
        assertEquals(listOf("0102 Regular Day OT 1 542.97", "0102 Regular Day OT 1 200.00"), tableRows(start("p5")))
    }

    @Test
    fun showsLocalCopyWithoutTheDatabase() {
        // Stored only in SQLite with no payslips node written, so the screen must show the local
        // copy.
        LocalDatabaseHelper(TestData.context).insertOrUpdatePayslip("p1", "E1",
            JSONObject(TestData.payslip("E1", "03", "15", 1_000L, "1500.00")), "1000")
        val screen = start("p1")
        assertEquals("₱1500.00", valueOf(screen, "NetPay"))
        assertEquals(listOf("101 Basic Pay 2000.00", "201 Tax -400.00"), tableRows(screen))
    }

    @Test
    fun groupsFieldsIntoSectionsInFixedOrder() {
        // No intent extras; displayPayslipDetails is called directly with the source label "local
        // storage".
        val activity = Robolectric.buildActivity(PayslipDetailsActivity::class.java).setup().get()
        TestData.idle()
        // Given out of order; "_localId", the breakdown column "rate" and the code/description pair stay out
        activity.displayPayslipDetails(JSONObject("""{"netPay":"900","grossPay":"1000","tax":"50","totalOvertime":"20",
            "monthlyRate":"8000","periodMonth":"03","periodYear":"2025","type1530":"15","employeeName":"Ana","idNo":"E1",
            "_localId":"p1","rate":"5","statusCode":"R","statusDescription":"Regular"}"""), "local storage")
        // Headers are written as "#" plus their title. Fields are grouped under section titles in
        // this fixed order, whatever their order in the JSON.
        assertEquals(listOf("#Employee Information", "employeeName", "idNo", "#Period Information", "periodMonth",
            "periodYear", "type1530", "#Basic Pay", "monthlyRate", "#Overtime", "totalOvertime", "#Deductions", "tax",
            "#Summary", "grossPay", "#Net Pay", "netPay"),
            adapter(activity).getCurrentDetails().map { if (it.fieldName == "SECTION_HEADER") "#" + it.fieldValue else it.fieldName })
    }

    @Test
    fun extractsNumberedNestedRowsAndDropsZeroRows() {
        val activity = Robolectric.buildActivity(PayslipDetailsActivity::class.java).setup().get()
        TestData.idle()
        // The breakdown comes in three shapes: numbered AccountCodeN fields, a payrollItems array,
        // and an object of nested objects with code, description and amt.
        activity.displayPayslipDetails(JSONObject("""{"idNo":"E1","netPay":"900",
            "AccountCode1":"101","AccountDescription1":"Basic Pay","Rate1":"100","Hours1":"8","Amount1":"800",
            "AccountCode2":"301","AccountDescription2":"Unused","Rate2":"0","Hours2":"0.0","Amount2":"0.00",
            "payrollItems":[{"accountCode":"401","accountDescription":"Allowance","amount":"50"}],
            "extras":{"a":{"code":"501","description":"HMO","amt":"-20"},"b":{"code":"502","description":"Zero","amt":"0"}}}"""),
            "local storage")
        val details = adapter(activity).getCurrentDetails()
        // The payroll table entry comes after all sections, and Net Pay is the last header.
        assertEquals("PAYROLL_TABLE", details.last().fieldName)
        assertEquals("Net Pay", details[details.indexOfLast { it.fieldName == "SECTION_HEADER" }].fieldValue)
        // Rows come in this order: array items, nested objects, then numbered fields. Missing rate
        // and hours show as 0. AccountCode2 and nested entry b are dropped because their rate,
        // hours and amount are all zero.
        assertEquals(listOf("401 Allowance 0 0 50", "501 HMO 0 0 -20", "101 Basic Pay 100 8 800"),
            adapter(activity).getPayrollItems().map { "${it.accountCode} ${it.accountDescription} ${it.rate} ${it.hours} ${it.amount}" })
    }

    /**
     * Exact width 1080 and height 40000, so every row is bound in a single layout pass.
     */
    private fun start(payslipId: String): RecyclerView {
        val intent = Intent(TestData.context, PayslipDetailsActivity::class.java)
            .putExtra("payslip_id", payslipId).putExtra("employee_id", "E1")
        val activity = Robolectric.buildActivity(PayslipDetailsActivity::class.java, intent).setup().get()
        TestData.idle()
        val list = activity.findViewById<RecyclerView>(R.id.payslipDetailsRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 40000)
        return list
    }

    private fun adapter(activity: PayslipDetailsActivity) =
        activity.findViewById<RecyclerView>(R.id.payslipDetailsRecyclerView).adapter as PayslipDetailsActivity.PayslipDetailsAdapter

    /**
     * Throws if a position has no view holder, that is, if the layout did not reach it.
     */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }

    private fun texts(list: RecyclerView, id: Int) = rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    /**
     * Exactly one row must carry that field label; single() throws otherwise.
     */
    private fun valueOf(list: RecyclerView, name: String) = rows(list)
        .single { it.findViewById<TextView>(R.id.fieldNameText)?.text == name }
        .findViewById<TextView>(R.id.fieldValueText).text.toString()

    private fun tableRows(list: RecyclerView): List<String> {
        // Expects exactly one payroll table among the rows.
        val table = rows(list).mapNotNull { it.findViewById<LinearLayout>(R.id.payrollTableRows) }.single()
        return (0 until table.childCount).map { table.getChildAt(it) }.map { row ->
            listOf(R.id.accountCode, R.id.accountDescription, R.id.amount).joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }
}
