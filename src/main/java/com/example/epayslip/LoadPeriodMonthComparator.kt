package com.example.epayslip

import kotlin.text.toIntOrNull

class LoadPeriodMonthComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val prevResult = previous.compare(o1, o2)
        if (prevResult != 0) return prevResult

        val month1 = (o2 as SimplePayslip).periodMonth.toIntOrNull() ?: 0
        val month2 = (o1 as SimplePayslip).periodMonth.toIntOrNull() ?: 0
        return month1.compareTo(month2)
    }
}
