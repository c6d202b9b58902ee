/*
 * Holds one payslip record as plain strings that default to empty, and turns the type1530 code
 * into readable pay-period text. Every helper trims and lowercases type1530 before comparing, so "
 * 15 " counts the same as "15". getFullPeriodDescription builds its text on
 * getPayPeriodDescription.
 */
package com.example.epayslip

data class SimplePayslip(
    val id: String = "",
    val periodYear: String = "",
    val periodMonth: String = "",
    val type1530: String = "",  // "15" or "30"
    val idNo: String = "",
    val employeeName: String = "",
    val grossPay: String = "",
    val netPay: String = "",
    val department: String = "",
    val createdDate: String = ""
) {
    fun getPayPeriodDescription(): String {
        val normalized = type1530.trim().lowercase()
        return when (normalized) {
            "15" -> "15th Day (1-15)"
            "30" -> "30th Day (16-31)"
            else -> "Day ${type1530.trim()}"
        }
    }

    /**
     * Only codes other than "15" and "30" give text here, echoed back trimmed: " 7 " gives "Day
     * 7", while "15" and "30" give an empty string.
     */
    fun getDateRange(): String {
        val normalized = type1530.trim().lowercase()
        return when (normalized) {
            "15" -> ""
            "30" -> ""
            else -> "Day ${type1530.trim()}"
        }
    }

    fun getFullPeriodDescription(): String {
        // With periodMonth "May" and type1530 "30", this gives "May <periodYear> - 30th Day
        // (16-31)".
        return "$periodMonth $periodYear - ${getPayPeriodDescription()}"
    }

    // Whether this payslip covers the first ("15") or second ("30") half of the month
    fun isFirstHalf(): Boolean {
        val t = type1530.trim().lowercase()
        return t == "15" 
    }

    /**
     * Any code other than "15" or "30" makes both this and isFirstHalf return false.
     */
    fun isSecondHalf(): Boolean {
        val t = type1530.trim().lowercase()
        return t == "30"
    }
}
