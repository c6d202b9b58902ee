/*
 * Breaks ties from the wrapped comparator by month in descending order, since o1 and o2 are
 * swapped; non-numeric months count as 0.
 */
package com.example.epayslip

class DisplayLocalPeriodMonthComparator(private val previous: Comparator<SimplePayslip>) : Comparator<SimplePayslip> {
    override fun compare(o1: SimplePayslip, o2: SimplePayslip): Int {
        val prevResult = previous.compare(o1, o2)
        if (prevResult != 0) return prevResult

        val month1 = o2.periodMonth.toIntOrNull() ?: 0
        val month2 = o1.periodMonth.toIntOrNull() ?: 0
        return month1.compareTo(month2)
    }
}
