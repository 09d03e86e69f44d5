/*
 * Shows a signed-in school's dashboard. It takes the school from AppState.currentUser, fetches the
 * shared database through ApiService and renders one of six tabs from that data. load stores the
 * fetched or cached database in AppState.db and then calls renderTab. renderTab filters buses,
 * drivers, students, trips and announcements to the school's id, then either fills the overview
 * panel or swaps in one of the nested adapters. currentTab is the state shared between the tab
 * listener and renderTab, and payments are submitted by fetching the database again, appending a
 * pending PaymentRequest and pushing the whole database back.
 */
package com.dortefen.kenya

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.dortefen.kenya.api.ApiService
import com.dortefen.kenya.databinding.ActivitySchoolBinding
import com.dortefen.kenya.models.Announcement
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.Bus
import com.dortefen.kenya.models.CurrentUser
import com.dortefen.kenya.models.Driver
import com.dortefen.kenya.models.PaymentRequest
import com.dortefen.kenya.models.School
import com.dortefen.kenya.models.Student
import com.dortefen.kenya.models.TrackingEntry
import com.dortefen.kenya.models.TripLog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.launch

class SchoolActivity : AppCompatActivity() {

    private lateinit var b:          ActivitySchoolBinding
    /**
     * Index of the selected tab. It must line up with the order of titles added in setupTabs,
     * because renderTab switches on it.
     */
    private var   currentTab = 0
    private val   TILL       = "5251078"
    /**
     * Monthly price per bus slot, shown in the overview and the dialog and used as the amount of
     * every submitted payment request.
     */
    private val   PLAN_PRICE = AppConfig.PRICE_PER_BUS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySchoolBinding.inflate(layoutInflater)
        setContentView(b.root)
        // With no signed-in school user the activity closes before any view setup or network load
        // happens.
        val sch = school() ?: run { finish(); return }

        b.tvSchoolName.text = sch.name
        b.tvSchoolId.text   = sch.id
        b.btnLogout.setOnClickListener { logout() }
        // Refresh re-runs the full fetch and then re-renders whichever tab is selected.
        b.btnRefresh.setOnClickListener { load() }

        setupTabs()
        load()
    }

    /**
     * Null when nobody is signed in or the user is not a SchoolUser. Callers treat null as a
     * reason to stop.
     */
    private fun school() = (AppState.currentUser as? CurrentUser.SchoolUser)?.school

    private fun setupTabs() {
        // The order of these titles sets the tab positions that renderTab maps to content, so
        // reordering them needs a matching change in its when.
        listOf("Overview","Buses","Drivers","Students","Trips","Announcements").forEach {
            b.tabLayout.addTab(b.tabLayout.newTab().setText(it))
        }
        b.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only a new selection triggers a re-render. Reselecting the current tab does
                // nothing.
                currentTab = tab.position; renderTab()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun renderTab() {
        // Nothing is drawn until load has stored a database.
        val db  = AppState.db ?: return
        val sch = school() ?: return
        val buses    = db.buses.filter     { it.schoolId == sch.id }
        val drivers  = db.drivers.filter   { it.schoolId == sch.id }
        val students = db.students.filter  { it.schoolId == sch.id }
        // Newest trips come first. startTime is compared as a string, which matches time order
        // only while all entries share the same ISO layout.
        val trips    = db.tripLogs.filter  { it.schoolId == sch.id }.sortedByDescending { it.startTime }
        // A bus counts as live only when its tracking entry exists and active is true. A missing
        // entry counts as not live.
        val live     = buses.filter        { (db.trackingBuses[it.id]?.active == true) }
        // Resets to list mode on every render; showOverview flips these two views back for tab 0.
        b.rvContent.visibility = View.VISIBLE
        b.layoutOverview.visibility = View.GONE
        when (currentTab) {
            0 -> showOverview(sch, buses, drivers, students, live)
            1 -> b.rvContent.adapter = BusAdapter(buses, drivers, students, db.trackingBuses)
            2 -> b.rvContent.adapter = DriverAdapter(drivers, buses)
            3 -> b.rvContent.adapter = StudentAdapter(students, buses)
            4 -> b.rvContent.adapter = TripAdapter(trips)
            // Announcements addressed to "all" appear for every school alongside its own, newest
            // date first.
            5 -> b.rvContent.adapter = AnnouncementAdapter(
                    db.announcements.filter { it.schoolId == sch.id || it.schoolId == "all" }
                        .sortedByDescending { it.date })
        }
    }

    private fun showOverview(sch: School, buses: List<Bus>, drivers: List<Driver>, students: List<Student>, live: List<Bus>) {
        b.rvContent.visibility = View.GONE
        b.layoutOverview.visibility = View.VISIBLE
        b.tvStatBuses.text    = "${buses.size}"
        b.tvStatDrivers.text  = "${drivers.size}"
        b.tvStatStudents.text = "${students.size}"
        b.tvStatLive.text     = "${live.size}"

        val active = sch.isActive
        b.tvStatusBadge.text = if (active) "ACTIVE" else "EXPIRED"
        b.tvStatusBadge.setBackgroundResource(if (active) R.drawable.badge_green else R.drawable.badge_red)
        val days = sch.daysLeft
        // Branches are tried in order: inactive wins, then a negative count, then 0 to 7 gives the
        // renew-now text, and above 7 the plain count. For example, daysLeft 5 gives "Expires in 5
        // days — renew now".
        b.tvExpiry.text = when {
            !active     -> "Subscription expired"
            days < 0    -> "Subscription expired — please renew"
            days <= 7   -> "Expires in $days days — renew now"
            days > 0    -> "Expires in $days days"
            else        -> "No expiry date set"
        }

        // Referral card
        val code = sch.referralCode ?: ""
        // A null referral code is treated like an empty one and hides the card.
        if (code.isNotEmpty()) {
            b.cardReferral.visibility = View.VISIBLE
            b.tvReferralCode.text  = code
            b.tvReferralCount.text = "${sch.referralCount} / 4 referrals"
            // The listener captures this render's code, and each overview render replaces the
            // listener.
            b.btnCopyReferral.setOnClickListener {
                val cm = getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("Referral", code))
                Toast.makeText(this, "Copied!", Toast.LENGTH_SHORT).show()
            }
        } else b.cardReferral.visibility = View.GONE

        // Payment instructions
        b.tvTillNumber.text = TILL
        // With a price of 1500 this reads "KES 1,500/month per bus slot".
        b.tvPayAmount.text  = "KES ${PLAN_PRICE.toLocaleString()}/month per bus slot"
        b.btnSubmitPayment.setOnClickListener { showPaymentDialog() }
    }

    private fun showPaymentDialog() {
        val sch  = school() ?: return
        // Inflated without a parent, since the dialog attaches the view itself.
        val view = LayoutInflater.from(this)
                       .inflate(R.layout.dialog_payment, null)
        val etTx  = view.findViewById<TextInputEditText>(R.id.etTxCode)
        AlertDialog.Builder(this, R.style.AlertDialog_Navy)
            .setTitle("Submit M-Pesa Payment")
            .setMessage("Send KES ${PLAN_PRICE.toLocaleString()} to Till $TILL then enter the M-Pesa confirmation code below.")
            .setView(view)
            .setPositiveButton("Submit") { _, _ ->
                val code = etTx?.text?.toString()?.trim() ?: ""
                // A blank or whitespace-only code only shows a toast. The dialog still closes,
                // because AlertDialog buttons dismiss by default, so the user must reopen it.
                if (code.isEmpty()) { Toast.makeText(this, "Enter the transaction code.", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                submitPaymentRequest(sch, code)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Runs on the lifecycle scope, so it is tied to this activity and cancelled along with it.
     */
    private fun submitPaymentRequest(sch: School, txCode: String) {
        lifecycleScope.launch {
            // A fresh copy is fetched rather than reusing AppState.db, so the new request is added
            // to the latest server data. If the fetch returns null, the request is dropped without
            // any message.
            val db = ApiService.fetchDatabase() ?: return@launch
            // The id is "PR" followed by the current epoch milliseconds, so two submissions in the
            // same millisecond would share an id.
            val req = PaymentRequest(
                id            = "PR" + System.currentTimeMillis(),
                schoolId      = sch.id,
                schoolName    = sch.name,
                amount        = PLAN_PRICE,
                transactionCode = txCode,
                months        = 1,
                submittedAt   = isoNow(),
                status        = "pending",
                paymentMethod = "mpesa"
            )
            db.paymentRequests.add(req)
            // The whole database is written back, not just the new request.
            ApiService.pushDatabase(db)
            // The cache is replaced only after the push call returns, so AppState.db then holds
            // the list that includes the new request.
            AppState.db = db
            runOnUiThread {
                Toast.makeText(this@SchoolActivity, "Payment request submitted! Admin will verify within 24 hours.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun load() {
        lifecycleScope.launch {
            // Prefers the server copy and falls back to the cached AppState.db. If neither exists
            // it stops and leaves the screen as it is.
            val db = ApiService.fetchDatabase() ?: AppState.db ?: return@launch
            AppState.db = db
            // The layout manager is created on the first load and kept on later refreshes.
            runOnUiThread { b.rvContent.layoutManager = b.rvContent.layoutManager ?: LinearLayoutManager(this@SchoolActivity); renderTab() }
        }
    }

    private fun logout() {
        // Clears both the in-memory user and the stored session before opening login. finish
        // removes this screen so Back does not return to it.
        AppState.currentUser = null
        LoginActivity.clearSession(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Produces a UTC timestamp with milliseconds and a literal Z suffix, used for submittedAt.
     */
    fun isoNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Groups thousands with commas in US form, so 12000 becomes "12,000".
     */
    private fun Int.toLocaleString(): String = String.format(Locale.US, "%,d", this)

    // ── Adapters ──────────────────────────────────────────────────────────
    class BusAdapter(private val items: List<Bus>, private val drivers: List<Driver>,
                     private val students: List<Student>, private val tracking: Map<String, TrackingEntry>) :
        RecyclerView.Adapter<BusAdapter.VH>() {
        // Every adapter here inflates the same item_trip row and fills its tvName, tvSubtitle and
        // tvBadge views.
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        override fun onBindViewHolder(h: VH, i: Int) {
            // Only the first driver assigned to this bus is named. The student count covers every
            // student whose busId matches.
            val b = items[i]; val d = drivers.firstOrNull { it.busId == b.id }
            val sc = students.count { it.busId == b.id }; val live = tracking[b.id]?.active == true
            h.tvName.text = b.plateNumber
            h.tvSub.text  = "${d?.name ?: "No driver"} · $sc students · cap ${b.capacity}"
            // A live tracking entry overrides the bus's stored status text and colour.
            h.tvBadge.text = if (live) "LIVE" else b.status
            h.tvBadge.setBackgroundResource(if (live) R.drawable.badge_green else R.drawable.badge_gray)
        }
        override fun getItemCount() = items.size
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
    }

    class DriverAdapter(private val items: List<Driver>, private val buses: List<Bus>) : RecyclerView.Adapter<DriverAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        /**
         * A driver whose busId matches none of this school's buses shows "No bus".
         */
        override fun onBindViewHolder(h: VH, i: Int) { val d = items[i]; val b = buses.firstOrNull { it.id == d.busId }; h.tvName.text = d.name; h.tvSub.text = "${b?.plateNumber ?: "No bus"} · ${d.phone}"; h.tvBadge.text = "Driver"; h.tvBadge.setBackgroundResource(R.drawable.badge_blue) }
        override fun getItemCount() = items.size
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
    }

    class StudentAdapter(private val items: List<Student>, private val buses: List<Bus>) : RecyclerView.Adapter<StudentAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        /**
         * Shows admission number, grade and plate, with "No bus" when the student's busId matches
         * no bus in the list.
         */
        override fun onBindViewHolder(h: VH, i: Int) { val s = items[i]; val b = buses.firstOrNull { it.id == s.busId }; h.tvName.text = s.name; h.tvSub.text = "${s.admissionNumber} · ${s.grade} · ${b?.plateNumber ?: "No bus"}"; h.tvBadge.text = "Student"; h.tvBadge.setBackgroundResource(R.drawable.badge_yellow) }
        override fun getItemCount() = items.size
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
    }

    class TripAdapter(private val items: List<TripLog>) : RecyclerView.Adapter<TripAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        override fun onBindViewHolder(h: VH, i: Int) {
            // Only mode "public" is labelled School Run. Every other value, including unknown
            // ones, is labelled Private.
            val t = items[i]; h.tvName.text = "${t.driverName} · ${t.busPlate}"; h.tvSub.text = "${if (t.mode == "public") "School Run" else "Private"} · ${formatDate(t.startTime)}"
            // Any status other than completed or active is shown as its raw text on a gray badge.
            h.tvBadge.text = when (t.status) { "completed" -> "Done"; "active" -> "Live"; else -> t.status }
            h.tvBadge.setBackgroundResource(when (t.status) { "completed" -> R.drawable.badge_green; "active" -> R.drawable.badge_yellow; else -> R.drawable.badge_gray })
        }
        override fun getItemCount() = items.size
        /**
         * Only the first 19 characters are parsed, as UTC, so fractional seconds and any zone
         * suffix are ignored. The output uses the device's default time zone, and any parse
         * failure shows the raw string.
         */
        private fun formatDate(iso: String) = try { SimpleDateFormat("MMM d, h:mm a", Locale.US).format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso.take(19))!!) } catch (e: Exception) { iso }
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
    }

    class AnnouncementAdapter(private val items: List<Announcement>) : RecyclerView.Adapter<AnnouncementAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        /**
         * Announcement rows put the display date in the badge instead of a status.
         */
        override fun onBindViewHolder(h: VH, i: Int) { val a = items[i]; h.tvName.text = a.displayTitle; h.tvSub.text = a.displayMessage; h.tvBadge.text = a.displayDate; h.tvBadge.setBackgroundResource(R.drawable.badge_blue) }
        override fun getItemCount() = items.size
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
    }
}
