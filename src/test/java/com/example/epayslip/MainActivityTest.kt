/*
 * Exercises MainActivity under Robolectric: routing by session and role, the bottom tabs and the
 * launch extras that preselect them, dashboard and profile contents, logout, and the notification
 * badge and alerts. Every controller built through start() is recorded in started and destroyed in
 * tearDown. closeLast() destroys the newest controller early when a test needs that screen gone
 * before it goes on. Database writes and fragment work are checked only after TestData.idle(), so
 * each seed and tap is followed by it before assertions.
 */
package com.example.epayslip

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.epayslip.fragments.DashboardFragment
import com.example.epayslip.fragments.NotificationFragment
import com.example.epayslip.fragments.ProfileFragment
import com.example.epayslip.fragments.ViewPayslipsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The employee home and its tabs.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestData.reset()

    /**
     * Holds controllers in start order, so closeLast() can destroy only the newest screen and
     * tearDown can destroy the rest.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    // The notification listener is one instance for the whole JVM: closing every home screen detaches it
    // from this test's database.
    @After
    fun tearDown() = started.forEach { it.destroy() }

    /**
     * setup() runs the activity through to resumed. The controller is added to started before
     * idle(), so a screen whose startup callbacks throw is still destroyed in tearDown.
     */
    private fun start(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }.get().also { TestData.idle() }

    /**
     * Builds the launch intent from boolean extras such as "show_profile" to true; with no extras
     * it is a plain launch.
     */
    private fun start(vararg extras: Pair<String, Boolean>): MainActivity {
        val intent = Intent(TestData.context, MainActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return start(intent)
    }

    /**
     * Removes the controller before destroying it, so tearDown does not destroy the same
     * controller a second time.
     */
    private fun closeLast() = started.removeAt(started.lastIndex).destroy()

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
    private val MainActivity.nav get() = findViewById<BottomNavigationView>(R.id.bottomNavigation)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Clicks and then idles, so the fragment transaction and any database reads have finished
     * before the next assertion.
     */
    private fun MainActivity.tap(id: Int) { findViewById<View>(id).performClick(); TestData.idle() }

    /**
     * Three unread entries keyed by id number and period. Only the two whose keys start with E1
     * belong to the signed-in employee, so lists and alerts are expected to count two. Timestamps
     * 1000 and 2000 fix their newest-first order.
     */
    private fun seedNotifications() {
        fun note(title: String, ts: Long) = mapOf("title" to title, "message" to "Ready", "timestamp" to ts, "isRead" to false)
        TestData.db.child("notificationsByPayslip").setValue(mapOf(
            "E1_2025_03_15" to note("March first half", 1_000L),
            "E1_2025_03_30" to note("March second half", 2_000L),
            "E2_2025_03_15" to note("Other employee", 3_000L)))
        TestData.idle()
    }

    @Test
    fun tabsSwitchFragmentsAndBackReturnsToDashboard() {
        TestData.signIn("e1@example.com", "E1")
        val activity = start()
        assertTrue(activity.shown() is DashboardFragment)
        assertEquals(R.id.nav_dashboard, activity.nav.selectedItemId)

        // The bottom navigation's item views carry the menu ids, so clicking one selects that tab
        // as a user tap would.
        activity.tap(R.id.nav_view_payslips)
        assertTrue(activity.shown() is ViewPayslipsFragment)
        activity.tap(R.id.nav_notifications)
        assertTrue(activity.shown() is NotificationFragment)
        activity.tap(R.id.nav_profile)
        assertTrue(activity.shown() is ProfileFragment)

        // Back from any other tab returns to the dashboard and reselects its item instead of
        // closing the home screen.
        activity.onBackPressed()
        TestData.idle()
        assertTrue(activity.shown() is DashboardFragment)
        assertEquals(R.id.nav_dashboard, activity.nav.selectedItemId)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun launchExtrasPickTheTab() {
        TestData.signIn("e1@example.com", "E1")
        val expected = mapOf(
            "show_view_payslips" to (R.id.nav_view_payslips to ViewPayslipsFragment::class.java),
            "show_notifications" to (R.id.nav_notifications to NotificationFragment::class.java),
            "show_profile" to (R.id.nav_profile to ProfileFragment::class.java))
        // Each extra gets its own fresh home screen; the extra name is passed as the assertion
        // message, so a failure names the tab.
        for ((extra, tab) in expected) {
            val activity = start(extra to true)
            assertEquals(extra, tab.first, activity.nav.selectedItemId)
            assertTrue(extra, tab.second.isInstance(activity.shown()))
        }
    }

    @Test
    fun redirectsWithoutSessionToLoginAndAdminToAdminActivity() {
        val noSession = start()
        assertEquals(LoginActivity::class.java.name, shadowOf(noSession).nextStartedActivity.component?.className)
        assertTrue(noSession.isFinishing)

        // An admin session is forwarded to AdminActivity and the employee home finishes.
        TestData.signIn("admin@example.com", "A1", role = "admin")
        val admin = start()
        assertEquals(AdminActivity::class.java.name, shadowOf(admin).nextStartedActivity.component?.className)
        assertTrue(admin.isFinishing)
    }

    @Test
    fun dashboardGreetsByNameAndShowsLatestPayslip() {
        // Payslips are seeded before sign-in. The assertions expect the latest to be March 2025
        // type 30 and two payslips stored locally.
        TestData.payslips()
        TestData.signIn("e1@example.com", "E1")
        // Stored locally by the automatic download; the Dashboard shows them without another resume.
        val activity = start()

        assertEquals("Welcome, Ana E1!", activity.text(R.id.welcomeText))
        assertEquals("Latest payslip: 03 2025 - Type 30", activity.text(R.id.periodText))
        // Only the start of the sync line is fixed; passing the full text as the message makes a
        // failure show it.
        assertTrue(activity.text(R.id.syncStatusText), activity.text(R.id.syncStatusText).startsWith("Local payslips: 2,"))
    }

    @Test
    fun profileShowsSavedOrStoredProfileAndLogoutReturnsToLogin() {
        TestData.signIn("e1@example.com", "E1")
        val activity = start("show_profile" to true)
        assertEquals("Ana E1", activity.text(R.id.userNameText))
        assertEquals("e1@example.com", activity.text(R.id.userEmailText))
        assertEquals("ID No: E1", activity.text(R.id.userIdNoText))
        assertEquals("Department: Finance", activity.text(R.id.userDepartmentText))

        // Logout clears the session and the auth user, and also removes employee_id from
        // epayslip_prefs.
        activity.tap(R.id.logoutButton)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val session = SessionManager(TestData.context)
        assertFalse(session.isLoggedIn())
        assertEquals(null, TestData.auth.currentUser)
        // The next employee's sync must not start from this one's id, nor this one's payslips keep downloading
        assertEquals(null, TestData.context.getSharedPreferences("epayslip_prefs", Context.MODE_PRIVATE).getString("employee_id", null))
        // Closes this screen, then adds payslip p9 for E1. It must not appear locally, which shows
        // that nothing keeps downloading E1's payslips after logout.
        closeLast()
        TestData.db.child("payslips").child("p9").setValue(TestData.payslip("E1", "04", "15", 9_000L, "1700.00"))
        TestData.idle()
        assertFalse(LocalDatabaseHelper(TestData.context).payslipExists("p9"))

        // Signed in again without a saved profile: employees/<uid> is read and saved.
        TestData.auth.signInWithEmailAndPassword("e1@example.com", TestData.PASSWORD)
        TestData.idle()
        // Only uid, role and email are saved here. getIdNo() returning E1 below shows that the
        // profile fetch also filled in the session's id number.
        session.createLoginSession(TestData.auth.currentUser!!.uid, "employee", "e1@example.com")
        val again = start("show_profile" to true)
        assertEquals("Ana E1", again.text(R.id.userNameText))
        assertEquals("Department: Finance", again.text(R.id.userDepartmentText))
        assertEquals("E1", session.getIdNo())
    }

    @Test
    fun newNotificationsRaiseBadgeAndPostAlertsOpeningNotificationsTab() {
        TestData.signIn("e1@example.com", "E1")
        seedNotifications()
        // Read before (on another device): remembered, not alerted
        TestData.db.child("notificationsByPayslip").child("E1_2025_02_15").setValue(mapOf("title" to "Read", "isRead" to true))
        val activity = start()

        // The app shows the badge as a dot (no number); the unread count behind it is kept by BadgeManager.
        assertEquals(true, activity.nav.getBadge(R.id.nav_notifications)?.isVisible)
        // The count is 2, not 4: the other employee's entry and the one already read are left out.
        assertEquals(2, BadgeManager.getUnreadCount(activity))
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // One system alert is posted for each new unread entry of this employee.
        val alerts = shadowOf(manager).allNotifications
        assertEquals(2, alerts.size)
        // The alert's PendingIntent reopens MainActivity on the notifications tab and carries the
        // entry key. The order of the two alerts is not fixed, hence the set check.
        val opened = shadowOf(alerts[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("show_notifications", false))
        assertTrue(opened.getStringExtra("notification_id") in setOf("E1_2025_03_15", "E1_2025_03_30"))

        // The alert's tap opens a second home screen; closing it keeps the alerts of the first one
        start(opened)
        // Closing the second screen must keep the first screen's listener running, which the April
        // entry below checks.
        closeLast()
        TestData.db.child("notificationsByPayslip").child("E1_2025_04_15").setValue(mapOf("title" to "April", "isRead" to false))
        TestData.idle()
        // The April entry posts a third alert. The unread count is expected to be 1 here, after
        // the alert's screen was opened and closed, with only the April entry added since.
        assertEquals(3, shadowOf(manager).allNotifications.size)
        assertEquals(1, BadgeManager.getUnreadCount(activity))
    }

    @Test
    fun notificationsTabClosedBeforeTheEmployeeLookupAnswers() {
        TestData.signIn("e0@example.com", "") // no stored id: the tab looks it up under employees/<uid>
        val activity = start()
        // Clicked without idling, so the tab is shown while its employee lookup has not yet
        // answered.
        activity.findViewById<View>(R.id.nav_notifications).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.shown() is NotificationFragment)
        // Destroying before idle() makes the lookup answer after the fragment is gone; the test
        // passes if that late answer throws nothing.
        closeLast()
        TestData.idle()
    }

    @Test
    fun notificationsTabListsItemsAndTapMarksReadAndOpensPayslips() {
        TestData.signIn("e1@example.com", "E1")
        seedNotifications()
        val activity = start("show_notifications" to true)
        val list = activity.findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        // A manual measure and layout make the RecyclerView create its rows, since no window lays
        // it out here.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.notificationTitle).text.toString() }
        // Newest timestamp first, and only E1's entries: 2000 before 1000, and the E2 entry is
        // absent.
        assertEquals(listOf("March second half", "March first half"), titles)

        // Sets the count to 2, so the decrement caused by the tap can be seen.
        BadgeManager.setUnreadCount(activity, 2) // alerts that came in while the list was open
        // Clears the starts made during launch, so nextStartedActivity below is the one the tap
        // caused.
        shadowOf(activity).clearNextStartedActivities()
        list.getChildAt(0).findViewById<View>(R.id.notificationCard).performClick()
        TestData.idle()

        // Only the tapped entry is marked read in the database; its sibling stays unread.
        assertEquals(true, TestData.read("notificationsByPayslip/E1_2025_03_30/isRead"))
        assertEquals(false, TestData.read("notificationsByPayslip/E1_2025_03_15/isRead"))
        assertEquals(1, BadgeManager.getUnreadCount(activity))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("show_view_payslips", false))
    }
}
