/*
 * Wraps the month comparator and, on a year-and-month tie, puts the higher numeric type1530 first,
 * so "30" precedes "15". An unparsable type counts as 0 and sorts after any positive type.
 */
package com.example.epayslip.fragments

import com.example.epayslip.SimplePayslip

internal class LocalPayslipsType1530DescendingComparator(private val monthComparator: Comparator<SimplePayslip>) : Comparator<SimplePayslip> {

    override fun compare(a: SimplePayslip, b: SimplePayslip): Int {
        val monthCompare = monthComparator.compare(a, b)
        if (monthCompare != 0) {
            return monthCompare
        }

        val type1530A = a.type1530.toIntOrNull() ?: 0
        val type1530B = b.type1530.toIntOrNull() ?: 0
        return type1530B.compareTo(type1530A)
    }

}
