/*
 * Holds one employee record as an immutable value whose fields all have empty or zero defaults, so
 * it can be built with no arguments; getFullName joins the name parts for display.
 */
package com.example.epayslip

data class Employee(
    val uid: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String = "",
    val idNo: String = "",
    val email: String = "",
    val role: String = "",
    val status: String = "",
    val departmentCode: String = "",
    val departmentDescription: String = "",
    val employmentStatusCode: String = "",
    val itemTitle: String = "",
    val mdStatus: String = "",
    val statusDescription: String = "",
    val dailyRate: Long = 0,
    val hourlyRate: Long = 0,
    val monthlyRate: Long = 0,
    val accountNo: String = "",
    val uploadedAt: String = "",
    val createdAt: Long = 0
) {
    fun getFullName(): String {
        // Only an empty middle name is dropped, so first "Ana" and last "Cruz" give "Ana Cruz"
        // with a single space.
        return if (middleName.isNotEmpty()) {
            "$firstName $middleName $lastName"
        } else {
            "$firstName $lastName"
        }
    }
}
