/*
 * Orders payslips by periodYear, latest first. A blank or non-numeric year parses as 0 and so
 * sorts after every positive year.
 */
package com.example.epayslip.fragments

import com.example.epayslip.SimplePayslip

internal class DatabasePayslipsYearDescendingComparator : Comparator<SimplePayslip> {

    override fun compare(a: SimplePayslip, b: SimplePayslip): Int {
        val yearA = a.periodYear.toIntOrNull() ?: 0
        val yearB = b.periodYear.toIntOrNull() ?: 0
        return yearB.compareTo(yearA)
    }

}
