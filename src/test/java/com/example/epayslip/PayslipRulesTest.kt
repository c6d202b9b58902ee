/*
 * Pins the rules the payslip lists depend on. SimplePayslip turns type1530 into period texts and
 * half flags. Five comparator chains must all sort by newest year, then month, then second half
 * first, with an unparseable year last. The local list in ViewPayslipsActivity orders months by
 * number while showing them as stored. The first two tests use plain objects; the third needs
 * TestData.reset() and an admin session before building the activity.
 */
package com.example.epayslip

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.epayslip.fragments.DatabasePayslipsMonthDescendingComparator
import com.example.epayslip.fragments.DatabasePayslipsType1530DescendingComparator
import com.example.epayslip.fragments.DatabasePayslipsYearDescendingComparator
import com.example.epayslip.fragments.LocalPayslipsMonthDescendingComparator
import com.example.epayslip.fragments.LocalPayslipsType1530DescendingComparator
import com.example.epayslip.fragments.LocalPayslipsYearDescendingComparator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Rules the payslip lists rest on: period descriptions and newest-first orderings.
@RunWith(RobolectricTestRunner::class)
class PayslipRulesTest {
    @Test
    fun periodDescriptions() {
        val first = SimplePayslip(periodYear = "2025", periodMonth = "03", type1530 = "15")
        // Surrounding spaces are ignored: " 30 " still counts as the second half.
        val second = first.copy(type1530 = " 30 ")
        // Any other value gives "Day N" as both description and date range, while 15 and 30 have
        // an empty date range and set exactly one half flag.
        val other = first.copy(type1530 = "7")
        assertEquals(listOf("15th Day (1-15)", "30th Day (16-31)", "Day 7"), listOf(first, second, other).map { it.getPayPeriodDescription() })
        assertEquals(listOf("", "", "Day 7"), listOf(first, second, other).map { it.getDateRange() })
        assertEquals("03 2025 - 15th Day (1-15)", first.getFullPeriodDescription())
        assertEquals(listOf(true, false, false), listOf(first, second, other).map { it.isFirstHalf() })
        assertEquals(listOf(false, true, false), listOf(first, second, other).map { it.isSecondHalf() })
    }

    @Test
    fun comparatorsSortNewestYearMonthAndHalfFirst() {
        // Positional arguments are id, year, month and type1530.
        fun p(id: String, year: String, month: String, type: String) = SimplePayslip(id, year, month, type)
        // Month "3" without padding must sort below "10" by number, and year "x" sorts after every
        // real year.
        val input = listOf(p("old", "2024", "12", "30"), p("mar", "2025", "3", "15"), p("bad", "x", "1", "15"),
            p("oct15", "2025", "10", "15"), p("oct30", "2025", "10", "30"))
        val newestFirst = listOf("oct30", "oct15", "mar", "old", "bad")
        // Each chain wraps the year comparator in month and month in type; all five chains must
        // give the same order.
        val chains: List<Comparator<SimplePayslip>> = listOf(
            FetchType1530Comparator(FetchPeriodMonthComparator(FetchPeriodYearComparator())),
            LoadType1530Comparator(LoadPeriodMonthComparator(LoadPeriodYearComparator())),
            DisplayLocalType1530Comparator(DisplayLocalPeriodMonthComparator(DisplayLocalPeriodYearComparator())),
            LocalPayslipsType1530DescendingComparator(LocalPayslipsMonthDescendingComparator(LocalPayslipsYearDescendingComparator())),
            DatabasePayslipsType1530DescendingComparator(DatabasePayslipsMonthDescendingComparator(DatabasePayslipsYearDescendingComparator())))
        for (chain in chains) assertEquals(newestFirst, input.sortedWith(chain).map { it.id })
    }

    @Test
    fun localListPadsMonthsAndMonthNamesConvert() {
        TestData.reset()
        TestData.signIn("admin@example.com", "A1", role = "admin")
        val local = LocalDatabaseHelper(TestData.context)
        // Months 9, 03 and 10 are stored as written. The list must show 10, 9, 03, whereas a
        // descending text sort would give 9, 10, 03.
        for (month in listOf("9", "03", "10")) {
            local.insertOrUpdatePayslip("m$month", "E1",
                JSONObject(mapOf("idNo" to "E1", "periodYear" to "2025", "periodMonth" to month, "type1530" to "15")), month)
        }
        val activity = Robolectric.buildActivity(ViewPayslipsActivity::class.java).setup().get()
        TestData.idle()
        val list = activity.findViewById<RecyclerView>(R.id.payslipsRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Takes the first seven characters of periodText and trims them, leaving "MM YYYY" or "M
        // YYYY"; "9 2025" is six characters plus the following space.
        assertEquals(listOf("10 2025", "9 2025", "03 2025"), (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.periodText).text.substring(0, 7).trim()
        })

        // Plain and zero-padded numbers parse directly, and full and three-letter names map
        // regardless of case. Anything outside 1 to 12, or unparseable, gives 0.
        assertEquals(listOf(3, 3, 3, 3, 0, 0), listOf("3", "03", "March", "mar", "13", "x").map { activity.monthToNumber(it) })
    }
}
