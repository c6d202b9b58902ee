/*
 * Sorts payslips newest first: the year comparator decides first, and only on a tie are months
 * compared numerically in descending order. Month "12" therefore precedes "3", and a blank month
 * counts as 0.
 */
package com.example.epayslip.fragments

import com.example.epayslip.SimplePayslip

internal class DatabasePayslipsMonthDescendingComparator(private val yearComparator: Comparator<SimplePayslip>) : Comparator<SimplePayslip> {

    override fun compare(a: SimplePayslip, b: SimplePayslip): Int {
        val result = yearComparator.compare(a, b)
        if (result != 0) {
            return result
        }

        val monthA = a.periodMonth.toIntOrNull() ?: 0
        val monthB = b.periodMonth.toIntOrNull() ?: 0
        return monthB.compareTo(monthA)
    }

}
