/*
 * Breaks ties from the wrapped comparator by type1530 in descending order, since o1 and o2 are
 * swapped; non-numeric values count as 0.
 */
package com.example.epayslip

class LoadType1530Comparator(private val previous: Comparator<SimplePayslip>) : Comparator<SimplePayslip> {
    override fun compare(o1: SimplePayslip, o2: SimplePayslip): Int {
        val prevResult = previous.compare(o1, o2)
        if (prevResult != 0) return prevResult

        val type1 = o2.type1530.toIntOrNull() ?: 0
        val type2 = o1.type1530.toIntOrNull() ?: 0
        return type1.compareTo(type2)
    }
}
