/*
 * Orders payslips by year, newest first; a non-numeric year counts as 0 and so follows positive
 * years.
 */
package com.example.epayslip

class DisplayLocalPeriodYearComparator : Comparator<SimplePayslip> {
    override fun compare(o1: SimplePayslip, o2: SimplePayslip): Int {
        val year1 = o2.periodYear.toIntOrNull() ?: 0
        val year2 = o1.periodYear.toIntOrNull() ?: 0
        return year1.compareTo(year2)
    }
}
