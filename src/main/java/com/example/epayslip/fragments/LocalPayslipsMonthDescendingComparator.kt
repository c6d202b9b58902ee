/*
 * Orders local payslips newest first: the supplied year comparator decides, and only on a year tie
 * are months compared numerically, highest first. Month "11" precedes "2", and a blank month
 * counts as 0.
 */
package com.example.epayslip.fragments

import com.example.epayslip.SimplePayslip

internal class LocalPayslipsMonthDescendingComparator(private val yearComparator: Comparator<SimplePayslip>) : Comparator<SimplePayslip> {

    override fun compare(a: SimplePayslip, b: SimplePayslip): Int {
        val yearCompare = yearComparator.compare(a, b)
        if (yearCompare != 0) {
            return yearCompare
        }

        val monthA = a.periodMonth.toIntOrNull() ?: 0
        val monthB = b.periodMonth.toIntOrNull() ?: 0
        return monthB.compareTo(monthA)
    }

}
