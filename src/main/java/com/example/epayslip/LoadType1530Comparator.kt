package com.example.epayslip

import kotlin.text.toIntOrNull

class LoadType1530Comparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val prevResult = previous.compare(o1, o2)
        if (prevResult != 0) return prevResult

        val type1 = (o2 as SimplePayslip).type1530.toIntOrNull() ?: 0
        val type2 = (o1 as SimplePayslip).type1530.toIntOrNull() ?: 0
        return type1.compareTo(type2)
    }
}
