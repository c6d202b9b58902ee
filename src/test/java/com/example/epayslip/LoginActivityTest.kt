/*
 * Drives the login form under Robolectric. login() fills email and password, clicks the button and
 * calls TestData.idle() before returning, so assertions see the finished login. An approved
 * employee goes to MainActivity with the background payslip sync started and the id number stored,
 * and an admin goes to AdminActivity. Pending, rejected, wrong-password and unknown accounts stay
 * on the form with no session and no auth user. An already open session skips the form entirely.
 */
package com.example.epayslip

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun setUp() = TestData.reset()

    /**
     * The default password is TestData.PASSWORD, which the seeded accounts accept; the
     * wrong-password case passes a different one.
     */
    private fun login(email: String, password: String = TestData.PASSWORD): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emailEditText).setText(email)
        activity.findViewById<EditText>(R.id.passwordEditText).setText(password)
        activity.findViewById<android.view.View>(R.id.loginButton).performClick()
        TestData.idle()
        return activity
    }

    /**
     * Null when no activity was started, which is how the refused logins are checked; reading it
     * takes the start off the queue.
     */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun approvedEmployeeAndAdminLandOnTheirHomes() {
        val uid = TestData.employee("ana@x.com", "E1")
        TestData.employee("boss@x.com", "A1", role = "admin")

        val activity = login("ana@x.com")
        assertEquals(MainActivity::class.java.name, started(activity))
        // The sync service is started through the application, so it is read from the
        // application's shadow rather than the activity's.
        assertEquals(PayslipBackgroundSyncService::class.java.name,
            shadowOf(activity.application).nextStartedService.component?.className)
        val session = SessionManager(activity)
        assertTrue(session.isLoggedIn())
        assertEquals(uid, session.getUserId())
        assertEquals("employee", session.getUserRole())
        assertEquals("E1", session.getIdNo())
        // Besides the session, the id number is also written to the separate ePayslipPrefs file
        // under stored_employee_id.
        assertEquals("E1", activity.getSharedPreferences("ePayslipPrefs", 0).getString("stored_employee_id", null))
        assertTrue(activity.isFinishing)

        // Logs out first, so the second login in the same test is not skipped by an open session,
        // as openSessionSkipsTheForm shows it would be.
        session.logout()
        val admin = login("boss@x.com")
        assertEquals(AdminActivity::class.java.name, started(admin))
        assertEquals("admin", SessionManager(admin).getUserRole())
    }

    @Test
    fun pendingRejectedWrongPasswordAndUnknownUserAreRefused() {
        TestData.employee("new@x.com", "E9", status = "pending")
        TestData.employee("ana@x.com", "E1")

        val pending = login("new@x.com")
        assertNull(started(pending))
        // Refusal must leave no auth user and no session, not just keep the form on screen.
        assertNull(TestData.auth.currentUser)
        assertFalse(SessionManager(pending).isLoggedIn())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your account is pending approval"))

        TestData.employee("out@x.com", "E8", status = "rejected")
        val rejected = login("out@x.com")
        assertNull(started(rejected))
        assertNull(TestData.auth.currentUser)
        assertFalse(SessionManager(rejected).isLoggedIn())

        val wrong = login("ana@x.com", "nope12")
        assertNull(started(wrong))
        assertTrue(ShadowToast.showedToast("Wrong password. Please try again."))

        val unknown = login("ghost@x.com")
        assertNull(started(unknown))
        assertTrue(ShadowToast.showedToast("User not found. Please register first or check your email."))
        assertFalse(SessionManager(unknown).isLoggedIn())
    }

    @Test
    fun openSessionSkipsTheForm() {
        // signIn leaves an open session, so building LoginActivity redirects during setup()
        // without any form input.
        TestData.signIn("ana@x.com", "E1")
        val employee = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, started(employee))
        assertTrue(employee.isFinishing)

        TestData.signIn("boss@x.com", "A1", role = "admin")
        val admin = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(AdminActivity::class.java.name, started(admin))
    }

    @Test
    fun loginFieldChecks() {
        TestData.employee("ana@x.com", "E1")
        // Reads both TextInputLayout errors; null means that field shows no error.
        fun errors(a: LoginActivity) = listOf(
            a.findViewById<TextInputLayout>(R.id.emailLayout).error?.toString(),
            a.findViewById<TextInputLayout>(R.id.passwordLayout).error?.toString())

        // An email made only of spaces counts as missing, while the valid default password keeps
        // no error.
        assertEquals(listOf("Email is required", null), errors(login("  ")))
        // An empty password is flagged while the valid email keeps no error.
        assertEquals(listOf(null, "Password is required"), errors(login("ana@x.com", "")))
        // A text without an @ fails the format check: no screen starts and no auth user is signed
        // in.
        val bad = login("ana-at-x.com")
        assertEquals(listOf("Please enter a valid email", null), errors(bad))
        assertNull(started(bad))
        assertNull(TestData.auth.currentUser)
    }
}
