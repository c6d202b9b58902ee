/*
 * Checks the admin home under Robolectric. With an admin session, the drawer header shows the
 * signed-in name and email and each drawer entry starts its screen. Logout clears both the session
 * and the auth user before going to login. Without a session the screen forwards to login and
 * finishes. SystemLogsActivity is checked on its own for its title and up navigation.
 */
package com.example.epayslip

import android.widget.TextView
import com.google.android.material.navigation.NavigationView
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

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    /**
     * Runs before each test; the no-session test depends on it leaving nobody signed in.
     */
    @Before
    fun setUp() = TestData.reset()

    @Test
    fun drawerOpensAdminScreensAndLogoutReturnsToLogin() {
        // The header checks below expect "Ana " followed by the id number passed here, and the
        // email as given.
        TestData.signIn("boss@x.com", "A1", role = "admin")
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        val nav = activity.findViewById<NavigationView>(R.id.navigationView)
        assertEquals("Ana A1", nav.getHeaderView(0).findViewById<TextView>(R.id.adminNameText).text.toString())
        assertEquals("boss@x.com", nav.getHeaderView(0).findViewById<TextView>(R.id.adminEmailText).text.toString())

        // Reading nextStartedActivity right after each menu action takes that start off the queue,
        // so each menu id is paired with the screen it opened, in the order listed.
        val opened = listOf(R.id.nav_view_employees, R.id.nav_view_payslips, R.id.nav_system_logs).map {
            nav.menu.performIdentifierAction(it, 0)
            shadowOf(activity).nextStartedActivity.component?.className
        }
        assertEquals(listOf(ViewEmployeesActivity::class.java.name, ViewPayslipsActivity::class.java.name,
            SystemLogsActivity::class.java.name), opened)

        // Logout has to clear SessionManager and sign out of the auth instance; the checks below
        // cover both, plus that the admin screen finishes so Back cannot return to it.
        nav.menu.performIdentifierAction(R.id.nav_logout, 0)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(SessionManager(activity).isLoggedIn())
        assertNull(TestData.auth.currentUser)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noSessionGoesToLogin() {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun systemLogsScreenShowsItsTitleAndGoesBack() {
        // Opened with no session set up; only the action bar title and the finish on up navigation
        // are checked.
        val activity = Robolectric.buildActivity(SystemLogsActivity::class.java).setup().get()
        assertEquals("System Logs", activity.supportActionBar?.title)
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }
}
