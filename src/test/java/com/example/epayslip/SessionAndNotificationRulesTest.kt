/*
 * Exercises SessionManager through the app's shared preferences and NotificationFragment's key
 * parsing through nodes seeded in the remote database. The session getter builds a new
 * SessionManager on each use, so every assertion goes through a fresh instance and reads what was
 * saved. The notification test writes three nodes first, then reads each one back as a
 * DataSnapshot and passes it with a key to the parser. The parser must derive the title and
 * message from the key unless the node carries its own.
 */
package com.example.epayslip

import android.content.Context
import com.example.epayslip.fragments.NotificationFragment
import com.google.firebase.database.DataSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules behind sign-in, the notifications tab and the profile: the session's full name and profile freshness, the notification key parsing.
@RunWith(RobolectricTestRunner::class)
class SessionAndNotificationRulesTest {

    private val session get() = SessionManager(TestData.context)

    @Before
    fun setUp() = TestData.reset()

    @Test
    fun fullNameJoinsTheNonEmptyPartsOrSaysUser() {
        // When nothing has been saved, the name falls back to User.
        assertEquals("User", session.getFullName())
        val cases = listOf(
            Triple("Ana", "Marie", "Cruz") to "Ana Marie Cruz",
            Triple("Ana", "", "Cruz") to "Ana Cruz",
            Triple("", "", "Cruz") to "Cruz",
            Triple("", "", "") to "User")
        // Each save overwrites the previous one, so the cases do not mix. Empty parts are dropped
        // without leaving extra spaces: Ana, "", Cruz gives Ana Cruz.
        for ((parts, expected) in cases) {
            session.saveProfileData(parts.first, parts.second, parts.third, "E1", "Finance")
            assertEquals(expected, session.getFullName())
        }
    }

    @Test
    fun profileIsPresentWithNamesAndStaleAfterADay() {
        assertFalse(session.hasProfileData())
        // With no sync time saved, the profile counts as stale.
        assertTrue(session.isProfileDataStale())

        // A first name alone is enough for hasProfileData.
        session.saveProfileData("Ana", "", "", "E1", "")
        assertTrue(session.hasProfileData())
        assertFalse(session.isProfileDataStale())

        val hour = 60 * 60 * 1000L
        // The sync time is written directly to fake its age, so the file name and key must match
        // what SessionManager uses.
        val prefs = TestData.context.getSharedPreferences("EPayslipSession", Context.MODE_PRIVATE)
        prefs.edit().putLong("profileLastSync", System.currentTimeMillis() - 23 * hour).commit()
        // 23 hours is within the default limit but past a 22-hour limit, and 25 hours is past the
        // default, so the default lies between 23 and 25 hours.
        assertFalse(session.isProfileDataStale())
        assertTrue(session.isProfileDataStale(maxAgeHours = 22))
        prefs.edit().putLong("profileLastSync", System.currentTimeMillis() - 25 * hour).commit()
        assertTrue(session.isProfileDataStale())

        // logout must clear both the profile and its sync time.
        session.logout()
        assertFalse(session.hasProfileData())
        assertTrue(session.isProfileDataStale())
    }

    @Test
    fun notificationKeysAreParsedIntoPayslipItems() {
        // plain has only a timestamp and isRead, custom has its own text and a non-boolean isRead,
        // and flag is a bare true instead of a map.
        TestData.db.child("n").setValue(mapOf(
            "plain" to mapOf("timestamp" to 5L, "isRead" to true),
            "custom" to mapOf("title" to "Bonus", "message" to "Paid early", "isRead" to "no"),
            "flag" to true))
        TestData.idle()
        // The get() task completes only when the looper idles, so its result is read after idle().
        fun node(name: String): DataSnapshot = TestData.db.child("n").child(name).get().also { TestData.idle() }.result
        val fragment = NotificationFragment()
        fun parse(key: String, name: String = "plain") = fragment.mapSnapshotToNotification(key, node(name), "E1")

        // A key reads as employee_year_month_type. Type 15 gives 1st-15th, 30 gives 16th-31st, and
        // any other value gives Day NN. Month 03 becomes March, an unparsable month is kept as
        // written, and trailing parts are ignored.
        val first = parse("E1_2025_03_15")!!
        assertEquals("Payslip Available - March 2025 (1st-15th)", first.title)
        assertEquals("Your payslip for March 2025 (1st-15th) is ready for viewing.", first.message)
        assertEquals(5L, first.timestamp)
        assertTrue(first.isRead)
        assertEquals("E1_2025_03_15", first.id)
        assertEquals("payslip", first.type)
        assertEquals("Payslip Available - March 2025 (16th-31st)", parse("E1_2025_03_30")!!.title)
        assertEquals("Payslip Available - December 2025 (Day 07)", parse("E1_2025_12_07")!!.title)
        assertEquals("Payslip Available - xx 2025 (1st-15th)", parse("E1_2025_xx_15")!!.title)
        assertEquals("Payslip Available - March 2025 (1st-15th)", parse("E1_2025_03_15_extra")!!.title)

        val custom = parse("E1_2025_03_15", "custom")!!
        assertEquals("Bonus", custom.title)
        assertEquals("Paid early", custom.message)
        // The string "no" reads as unread.
        assertFalse(custom.isRead)
        // A node that is a bare true counts as read.
        assertTrue(parse("E1_2025_03_30", "flag")!!.isRead)

        // Null is returned for a key with too few parts, for another employee's key, and for E_1,
        // whose first part becomes E and so no longer matches E1.
        assertNull(parse("E1_2025_03"))
        assertNull(parse("E2_2025_03_15"))
        assertNull(parse("E_1_2025_03_15"))
    }
}
