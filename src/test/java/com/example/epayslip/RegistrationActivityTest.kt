/*
 * Drives the registration screen through its views. The login screen's register link must start
 * it, and a valid form must write exactly one pending employee record under a new uid while
 * leaving nobody signed in. Each invalid field must show its own error on its TextInputLayout and
 * write nothing. The register helper builds a fresh activity for every call, so each case starts
 * from an untouched form.
 */
package com.example.epayslip

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    @Before
    fun setUp() = TestData.reset()

    /**
     * Returns null when nothing has been written under employees, which the field-check test
     * relies on.
     */
    private fun employees() = TestData.read("employees") as Map<*, *>?

    // Fills the form with valid values, then with the overrides, and taps Register.
    private fun register(vararg fields: Pair<Int, String>): RegistrationActivity {
        val activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        // The override pairs win because map plus keeps the right-hand value for a repeated key;
        // for example, passwordEditText to "abc12" replaces "secret1".
        val values = mapOf(R.id.firstNameEditText to "Ana", R.id.middleNameEditText to "M", R.id.lastNameEditText to "Cruz",
            R.id.idNoEditText to "E7", R.id.emailEditText to "registrant@x.com", R.id.passwordEditText to "secret1",
            R.id.confirmPasswordEditText to "secret1") + fields
        values.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        // Idling after the click lets the asynchronous account creation and database write finish
        // before the caller asserts.
        activity.findViewById<android.view.View>(R.id.registerButton).performClick()
        TestData.idle()
        return activity
    }

    @Test
    fun registerLinkOpensRegistrationWhichWritesAPendingEmployee() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.registerLink).performClick()
        // Only the started intent is checked, so the registration form is built separately below.
        assertEquals(RegistrationActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)

        val activity = register()
        // single() also asserts that exactly one employee record was written.
        val (uid, record) = employees()!!.entries.single()
        record as Map<*, *>
        assertEquals(uid, record["uid"])
        assertEquals(listOf("pending", "employee", "Ana", "M", "Cruz", "E7", "registrant@x.com"),
            listOf("status", "role", "firstName", "middleName", "lastName", "idNo", "email").map { record[it] })
        // Registration must end with no user signed in.
        assertNull(TestData.auth.currentUser)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registrationFieldChecks() {
        // Each case pairs a field and its bad value with the layout expected to show the error. A
        // lone space must count as a missing first name, and "abc12" is one character short of
        // six.
        val cases = listOf(
            R.id.firstNameEditText to " " to (R.id.firstNameLayout to "First name is required"),
            R.id.lastNameEditText to "" to (R.id.lastNameLayout to "Last name is required"),
            R.id.idNoEditText to "" to (R.id.idNoLayout to "ID number is required"),
            R.id.emailEditText to "" to (R.id.emailLayout to "Email is required"),
            R.id.emailEditText to "ana.x.com" to (R.id.emailLayout to "Please enter a valid email"),
            R.id.passwordEditText to "" to (R.id.passwordLayout to "Password is required"),
            R.id.passwordEditText to "abc12" to (R.id.passwordLayout to "Password must be at least 6 characters"),
            R.id.confirmPasswordEditText to "" to (R.id.confirmPasswordLayout to "Please confirm your password"),
            R.id.confirmPasswordEditText to "secret2" to (R.id.confirmPasswordLayout to "Passwords do not match"))
        for ((field, expected) in cases) {
            val activity = register(field)
            // The field id is the assertion message, so a failing case can be identified.
            assertEquals(field.toString(), expected.second, activity.findViewById<TextInputLayout>(expected.first).error?.toString())
        }
        // No invalid case may write an employee record.
        assertNull(employees())
    }
}
