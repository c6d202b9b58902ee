package com.example.epayslip

import android.util.Log
import kotlin.jvm.internal.Ref

class PayslipSavedCallback(
    private val savedCount: Ref.IntRef,
    private val payslip: SimplePayslip
) : (Boolean) -> Unit {
    
    override fun invoke(success: Boolean) {
        if (success) {
            savedCount.element++
            Log.d("ViewPayslips", "Saved complete payslip details: ${payslip.id} for employee: ${payslip.idNo}")
        }
    }
}
