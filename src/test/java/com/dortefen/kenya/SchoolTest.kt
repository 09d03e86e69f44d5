/*
 * Checks the school screen against the stub. The overview shows counts, subscription status,
 * referrals, clipboard copy and payment details, and status and expiry change once the admin
 * activates the school. The tabs list this school's buses, drivers, students, trips and
 * announcements. A submitted payment must reach the admin's payments tab. openSchool puts the
 * stub's database into AppState before opening the screen, and tab selects a tab by index.
 */
package com.dortefen.kenya

import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import com.dortefen.kenya.databinding.ActivitySchoolBinding
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.CurrentUser
import com.dortefen.kenya.models.TrackingEntry
import com.dortefen.kenya.models.TripLog
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SchoolTest : AppTest() {
    private lateinit var b: ActivitySchoolBinding

    private fun openSchool() {
        val db = serverDb()
        AppState.db = db
        b = binding(open(SchoolActivity::class.java, CurrentUser.SchoolUser(db.schools.first { it.id == "SCH001" })))
        // The overview counts fill in asynchronously, so the wait is on the bus count.
        waitFor("overview") { b.tvStatBuses.text.isNotEmpty() }
    }

    private fun tab(i: Int) = b.tabLayout.getTabAt(i)!!.select()

    /**
     * The stub's school starts expired, with one of four referrals.
     */
    @Test fun overviewShowsCountsStatusReferralAndPrice() {
        openSchool()
        assertEquals(listOf("2", "2", "2", "0"), listOf(b.tvStatBuses, b.tvStatDrivers, b.tvStatStudents, b.tvStatLive).map { it.text.toString() })
        assertEquals("EXPIRED", b.tvStatusBadge.text.toString())
        assertEquals("Subscription expired", b.tvExpiry.text.toString())
        assertEquals("1 / 4 referrals", b.tvReferralCount.text.toString())
        b.btnCopyReferral.performClick()
        assertEquals("NHA2024", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("5251078", b.tvTillNumber.text.toString())
        assertEquals("KES 2,000/month per bus slot", b.tvPayAmount.text.toString())
        activateSchool("Nairobi Hill Academy")
        openSchool()
        assertEquals("ACTIVE", b.tvStatusBadge.text.toString())
        // After activation the expiry text accepts any count from 28 to 31 days rather than one
        // exact number.
        assertTrue(b.tvExpiry.text.toString().matches(Regex("Expires in (2[89]|3[01]) days")))
    }

    /**
     * BUS002 gets an active tracking entry and a completed trip. A 21:30 UTC start reads as 12:30
     * AM of the next day at UTC+3.
     */
    @Test fun tabsListThisSchoolsBusesDriversStudentsTripsAndAnnouncements() {
        editServer {
            it.trackingBuses["BUS002"] = TrackingEntry(active = true, busId = "BUS002")
            it.tripLogs.add(TripLog("T1", "DRV002", "Peter Mwangi", "BUS002", "KDA456Y", "SCH001", "2026-12-16T21:30:00.000Z", status = "completed"))
        }
        openSchool()
        tab(1)
        // Tab 1 shows buses; the tracked bus is labelled LIVE, the other shows its plain status.
        assertEquals(listOf("KBC123X" to "active", "KDA456Y" to "LIVE"), rows(b.rvContent).map { texts(it).let { t -> t[0] to t[2] } })
        tab(2)
        assertEquals(listOf("John Kamau", "Peter Mwangi"), rows(b.rvContent).map { texts(it)[0] })
        tab(3)
        assertEquals(listOf("ADM001 · Grade 4 · KBC123X", "ADM002 · Grade 6 · KBC123X"), rows(b.rvContent).map { texts(it)[1] })
        tab(4)
        assertEquals(listOf("Peter Mwangi · KDA456Y", "School Run · Dec 17, 12:30 AM", "Done"), rows(b.rvContent).map(::texts).single())
        tab(5)
        assertEquals(listOf("Sports day", "Term dates"), rows(b.rvContent).map { texts(it)[0] })
        // Any tab other than the overview hides the overview layout.
        assertEquals(View.GONE, b.layoutOverview.visibility)
    }

    /**
     * An empty transaction code is refused with a toast. A filled one adds a second pending
     * request on the stub, which already holds one.
     */
    @Test fun submittedPaymentReachesAdminsPaymentsTab() {
        openSchool()
        b.btnSubmitPayment.performClick()
        press(BUTTON_POSITIVE)
        assertEquals("Enter the transaction code.", toast())
        b.btnSubmitPayment.performClick()
        dialog()!!.findViewById<TextInputEditText>(R.id.etTxCode)!!.setText("SKL9AB12CD")
        press(BUTTON_POSITIVE)
        waitFor("request on server") { serverDb().paymentRequests.size == 2 }
        val req = serverDb().paymentRequests.last()
        assertEquals(listOf("SCH001", "pending", "SKL9AB12CD", "SKL9AB12CD"), listOf(req.schoolId, req.status, req.transactionCode, req.displayCode))
        val admin = adminBinding(open(AdminActivity::class.java, CurrentUser.AdminUser("admin", "System Admin")))
        waitFor("admin data") { admin.tvStatSchools.text.isNotEmpty() }
        // Tab 2 of the admin screen lists payment requests; the school's row shows the transaction
        // code and amount.
        admin.tabLayout.getTabAt(2)!!.select()
        assertEquals("Tx: SKL9AB12CD · KES 2,000", texts(row(admin.rvContent, "Nairobi Hill"))[1])
    }
}
