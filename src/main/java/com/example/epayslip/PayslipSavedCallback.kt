/*
 * Counts successful saves: invoked with true, it increments the shared counter and logs the
 * payslip. A false result changes nothing.
 */
package com.example.epayslip

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

class PayslipSavedCallback(
    private val savedCount: AtomicInteger,
    private val payslip: SimplePayslip
) : (Boolean) -> Unit {
    
    override fun invoke(success: Boolean) {
        if (success) {
            savedCount.incrementAndGet()
            Log.d("ViewPayslips", "Saved complete payslip details: ${payslip.id} for employee: ${payslip.idNo}")
        }
    }
}
