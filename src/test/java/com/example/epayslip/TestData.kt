package com.example.epayslip

import android.content.Context
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Seed data shared by the tests, put in through the stand-ins' own API (the server's side).
object TestData {
    const val URL = "https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app"
    const val PASSWORD = "secret1"
    val db get() = FirebaseDatabase.getInstance(URL).reference
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The value stored at path, read as the app reads it.
    fun read(path: String): Any? = db.child(path).get().also { idle() }.result.value

    // An empty database and no signed-in user (the stand-ins keep their state across tests).
    fun reset() {
        auth.signOut()
        db.setValue(null)
        idle()
    }

    // The uid of the account with this email, created on first use; leaves nobody signed in.
    fun account(email: String): String {
        var uid = ""
        auth.signInWithEmailAndPassword(email, PASSWORD).addOnCompleteListener { task ->
            if (task.isSuccessful) uid = auth.currentUser!!.uid
            else auth.createUserWithEmailAndPassword(email, PASSWORD).addOnSuccessListener { uid = it.user!!.uid }
        }
        idle()
        auth.signOut()
        return uid
    }

    // An employee record under employees/<uid>, as registration and approval leave it.
    fun employee(email: String, idNo: String, role: String = "employee", status: String = "approved"): String {
        val uid = account(email)
        db.child("employees").child(uid).setValue(mapOf(
            "uid" to uid, "email" to email, "idNo" to idNo, "role" to role, "status" to status,
            "firstName" to "Ana", "middleName" to "", "lastName" to idNo, "departmentDescription" to "Finance"))
        idle()
        return uid
    }

    // Signs the user in and saves the session the way LoginActivity does.
    fun signIn(email: String, idNo: String, role: String = "employee"): String {
        val uid = employee(email, idNo, role)
        auth.signInWithEmailAndPassword(email, PASSWORD)
        idle()
        SessionManager(context).apply {
            createLoginSession(uid, role, email)
            saveProfileData("Ana", "", idNo, idNo, "Finance")
        }
        context.getSharedPreferences("ePayslipPrefs", Context.MODE_PRIVATE).edit()
            .putString("stored_employee_id", idNo).putString("stored_user_role", role).apply()
        return uid
    }

    // Two payslips of E1 (the second half of March is the newest) and one of E2.
    fun payslips() {
        db.child("payslips").setValue(mapOf(
            "p1" to payslip("E1", "03", "15", 1_000L, "1500.00"),
            "p2" to payslip("E1", "03", "30", 2_000L, "1600.00"),
            "p3" to payslip("E2", "03", "15", 3_000L, "900.00")))
        idle()
    }

    fun payslip(idNo: String, month: String, type1530: String, createdDate: Long, netPay: String) = mapOf(
        "idNo" to idNo, "employeeName" to "Ana $idNo", "periodYear" to "2025", "periodMonth" to month,
        "type1530" to type1530, "createdDate" to createdDate, "netPay" to netPay, "grossPay" to "2000.00",
        "AccountCode1" to "101", "AccountDescription1" to "Basic Pay", "Rate1" to "100", "Hours1" to "20", "Amount1" to "2000.00",
        "AccountCode2" to "201", "AccountDescription2" to "Tax", "Rate2" to "0", "Hours2" to "0", "Amount2" to "-400.00",
        "AccountCode3" to "301", "AccountDescription3" to "Unused", "Rate3" to "0", "Hours3" to "0", "Amount3" to "0")
}
