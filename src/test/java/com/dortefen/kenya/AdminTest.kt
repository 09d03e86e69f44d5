/*
 * Drives AdminActivity against the test server. openAdmin opens it as an admin user and waits
 * until the dashboard has filled; each test then selects a tab by index and reads the rows of
 * rvContent. Results are checked both on screen and in serverDb, and server data is changed
 * through editServer before the screen opens or before a refresh.
 */
package com.dortefen.kenya

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import com.dortefen.kenya.databinding.ActivityAdminBinding
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.CurrentUser
import com.dortefen.kenya.models.Payment
import com.dortefen.kenya.models.TrackingEntry
import com.dortefen.kenya.models.TripLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    /**
     * Set by openAdmin, so every test opens the screen before touching b.
     */
    private lateinit var b: ActivityAdminBinding

    private fun openAdmin(): AdminActivity {
        val a = open(AdminActivity::class.java, CurrentUser.AdminUser("admin", "System Admin"))
        b = adminBinding(a)
        // Tab and row checks made before tvStatSchools has text would see a dashboard that is not
        // yet filled in.
        waitFor("dashboard") { b.tvStatSchools.text.isNotEmpty() }
        return a
    }

    private fun tab(i: Int) = b.tabLayout.getTabAt(i)!!.select()

    /**
     * Reads the school from the server, not from the screen, so it reflects what activation
     * actually stored.
     */
    private fun daysLeft(schoolId: String) = serverDb().schools.first { it.id == schoolId }.daysLeft

    @Test fun dashboardCountsEverything() {
        editServer { db ->
            db.payments.add(Payment("P1", "SCH001", 12_000, status = "verified"))
            db.payments.add(Payment("P2", "SCH002", 5_000, status = "pending"))
            db.trackingBuses["BUS003"] = TrackingEntry(active = true, busId = "BUS003")
        }
        openAdmin()
        // The expected strings follow the order of the listed views, from schools to live buses.
        assertEquals(listOf("2", "3", "3", "3", "0", "2", "1"), listOf(b.tvStatSchools, b.tvStatBuses, b.tvStatDrivers, b.tvStatStudents,
            b.tvStatActive, b.tvStatExpired, b.tvStatLive).map { it.text.toString() })
        // Only the verified 12,000 payment counts towards revenue and the pending 5,000 one is
        // left out; rejectedPaymentLeavesSchoolInactive shows that the seed holds no payments of
        // its own.
        assertEquals("KES 12,000", b.tvRevenue.text.toString())
        assertEquals("1 pending payment request", b.tvPendingPayments.text.toString())
        assertEquals(View.VISIBLE, b.layoutDashboard.visibility)
    }

    @Test fun schoolsTabActivatesDeactivatesAndShowsStats() {
        openAdmin()
        tab(1)
        assertEquals(listOf("Nairobi Hill Academy", "2 buses · 2 drivers · 2 students · 0711000001", "Expired"), texts(rows(b.rvContent)[0]))
        activateSchool("Nairobi Hill Academy")
        // After activation, any days-left value from 27 to 31 is accepted.
        assertTrue(daysLeft("SCH001") in 27..31)
        openAdmin(); tab(1)
        assertEquals("Active", texts(row(b.rvContent, "Nairobi Hill")).last())
        row(b.rvContent, "Nairobi Hill").performClick()
        // Item 1 of the school's dialog shows its details; item 0, used below, deactivates the
        // school.
        dialog()!!.listView.performItemClick(null, 1, 1)
        assertTrue(dialogText().contains("Status: Active ✅") && dialogText().contains("Referral code: NHA2024"))
        row(b.rvContent, "Nairobi Hill").performClick()
        dialog()!!.listView.performItemClick(null, 0, 0)
        waitFor("deactivated") { !serverDb().schools.first { it.id == "SCH001" }.isActive }
    }

    @Test fun verifyingPendingPaymentActivatesSchool() {
        openAdmin()
        tab(2)
        assertEquals(listOf("Mombasa Coast School", "Tx: QKT4H7XZ2P · KES 2,000", "PENDING"), texts(rows(b.rvContent)[0]))
        rows(b.rvContent)[0].performClick()
        assertTrue(dialogText().contains("M-Pesa Code: QKT4H7XZ2P"))
        // The positive button verifies the request. It then appears in db.payments, and the school
        // becomes active with one paid bus.
        press(BUTTON_POSITIVE)
        waitFor("verified") { serverDb().paymentRequests.single().status == "verified" }
        val db = serverDb()
        val payment = db.payments.single()
        assertEquals(listOf("SCH002", "verified", "QKT4H7XZ2P", "mpesa"), listOf(payment.schoolId, payment.status, payment.transactionCode, payment.paymentMethod))
        val school = db.schools.first { it.id == "SCH002" }
        assertTrue(school.isActive && school.paidBuses == 1 && school.daysLeft in 27..31)
        // Once a payment is verified, the tab lists payments, whose rows show the school id rather
        // than the school's name.
        waitFor("payment row") { texts(rows(b.rvContent)[0]) == listOf("SCH002", "QKT4H7XZ2P · ${payment.date}", "VERIFIED") }
    }

    @Test fun rejectedPaymentLeavesSchoolInactive() {
        openAdmin()
        tab(2)
        rows(b.rvContent)[0].performClick()
        // The negative button rejects the request: it is marked rejected, and no payment is
        // recorded.
        press(android.content.DialogInterface.BUTTON_NEGATIVE)
        waitFor("rejected") { serverDb().paymentRequests.single().status == "rejected" }
        assertTrue(serverDb().payments.isEmpty() && !serverDb().schools.first { it.id == "SCH002" }.isActive)
    }

    @Test fun busesAndTripsTabsRefreshAndLogout() {
        val a = openAdmin()
        tab(3)
        assertEquals(listOf("KBC123X", "Nairobi Hill Academy · John Kamau · cap 50", "active"), texts(rows(b.rvContent)[0]))
        // Stored as 06:45 UTC and expected on screen as 9:45 AM, three hours later.
        editServer { it.tripLogs.add(TripLog("T1", "DRV003", "Ali Hassan", "BUS003", "KCE789Z", "SCH002", "2026-12-16T06:45:00.000Z")) }
        b.btnRefresh.performClick()
        tab(4)
        waitFor("trip row") { b.rvContent.adapter!!.itemCount == 1 }
        assertEquals(listOf("Ali Hassan · KCE789Z", "Mombasa Coast School · Dec 16, 9:45 AM", "Live"), texts(rows(b.rvContent)[0]))
        b.btnLogout.performClick()
        // Logout must start LoginActivity, clear AppState.currentUser and finish the admin screen.
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertNull(AppState.currentUser)
        assertTrue(a.isFinishing)
    }
}
