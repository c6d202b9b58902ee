package com.example.epayslip

import kotlin.text.toIntOrNull

class DisplayLocalPeriodYearComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val year1 = (o2 as SimplePayslip).periodYear.toIntOrNull() ?: 0
        val year2 = (o1 as SimplePayslip).periodYear.toIntOrNull() ?: 0
        return year1.compareTo(year2)
    }
}
