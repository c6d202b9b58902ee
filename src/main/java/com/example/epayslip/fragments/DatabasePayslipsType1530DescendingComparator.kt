/*
 * Breaks ties left by the month comparator on type1530, in descending numeric order, so "30" sorts
 * before "15". A non-numeric type counts as 0 and sorts after any positive type.
 */
package com.example.epayslip.fragments

import com.example.epayslip.SimplePayslip

internal class DatabasePayslipsType1530DescendingComparator(private val monthComparator: Comparator<SimplePayslip>) : Comparator<SimplePayslip> {

    override fun compare(a: SimplePayslip, b: SimplePayslip): Int {
        val result = monthComparator.compare(a, b)
        if (result != 0) {
            return result
        }

        val type1530A = a.type1530.toIntOrNull() ?: 0
        val type1530B = b.type1530.toIntOrNull() ?: 0
        return type1530B.compareTo(type1530A)
    }

}
