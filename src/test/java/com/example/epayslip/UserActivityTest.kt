/*
 * Signs E1 in, opens UserActivity and clicks each of its three tabs in turn. Every click must
 * start MainActivity with that tab's boolean extra set to true.
 */
package com.example.epayslip

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The older user dashboard forwards its tabs to MainActivity's tabs.
@RunWith(RobolectricTestRunner::class)
class UserActivityTest {

    @Before
    fun setUp() = TestData.reset()

    @Test
    fun tabsForwardToMainActivityTabs() {
        TestData.signIn("e1@example.com", "E1")
        val activity = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        TestData.idle()
        // Drops whatever the activity started during setup, so nextStartedActivity returns the
        // intent from the tab click.
        shadowOf(activity).clearNextStartedActivities()

        for ((tab, extra) in listOf(R.id.nav_view_payslips to "show_view_payslips",
                R.id.nav_notifications to "show_notifications", R.id.nav_profile to "show_profile")) {
            activity.findViewById<View>(tab).performClick()
            TestData.idle()
            val next = shadowOf(activity).nextStartedActivity
            // The extra name is the assertion message, so a failure shows which tab broke.
            assertEquals(extra, MainActivity::class.java.name, next.component?.className)
            assertTrue(extra, next.getBooleanExtra(extra, false))
        }
    }
}
