/*
 * An admin screen that loads the shared database into AppState.db, shows it across five tabs
 * (dashboard figures, schools, payments, buses, trips), and writes admin edits back. Each edit
 * (toggling a school, verifying or rejecting a payment request) fetches a fresh copy with
 * ApiService.fetchDatabase, replaces entries in that copy's lists, pushes the whole copy, stores
 * it in AppState.db, then re-renders on the UI thread. renderTab reads only AppState.db and
 * currentTab, so nothing shows until loadData or an edit has filled AppState.db. Four nested
 * adapters bind rows into the same item_trip layout as a name, a subtitle and a coloured badge.
 */
package com.dortefen.kenya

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
import com.dortefen.kenya.api.ApiService
import com.dortefen.kenya.databinding.ActivityAdminBinding
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.Bus
import com.dortefen.kenya.models.Driver
import com.dortefen.kenya.models.Payment
import com.dortefen.kenya.models.PaymentRequest
import com.dortefen.kenya.models.School
import com.dortefen.kenya.models.Student
import com.dortefen.kenya.models.TripLog
import java.text.SimpleDateFormat
import kotlinx.coroutines.launch

class AdminActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdminBinding
    /**
     * Index of the selected tab, matching the label order in setupTabs; renderTab dispatches on
     * it, and it stays 0 (dashboard) until another tab is selected.
     */
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogout.setOnClickListener { logout() }
        binding.btnRefresh.setOnClickListener { loadData() }

        // The listener is attached after the tabs are added, so adding them does not call
        // renderTab; the first render comes from loadData once data arrives.
        setupTabs()
        loadData()
    }

    private fun setupTabs() {
        // The position of each label here is the index that renderTab's when branches on, so
        // reordering labels means reordering those branches.
        val tabs = listOf("Dashboard", "Schools", "Payments", "All Buses", "Trips")
        tabs.forEach { binding.tabLayout.addTab(binding.tabLayout.newTab().setText(it)) }
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) { currentTab = tab.position; renderTab() }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    fun renderTab() {
        // With no database loaded yet this returns without touching the views, leaving whatever
        // was shown before.
        val db = AppState.db ?: return
        // Every tab starts from the list view; showDashboard swaps back to the dashboard layout.
        binding.rvContent.visibility = View.VISIBLE
        binding.layoutDashboard.visibility = View.GONE

        when (currentTab) {
            0 -> showDashboard()
            1 -> binding.rvContent.adapter = SchoolAdapter(db.schools, db.buses, db.drivers, db.students) { sch -> showSchoolActions(sch) }
            2 -> showPaymentsTab()
            3 -> binding.rvContent.adapter = BusesAdapter(db.buses, db.drivers, db.schools)
            // startTime is a String, so this sorts by text; for timestamps in the same ISO format
            // that text order puts the newest trip first.
            4 -> binding.rvContent.adapter = TripsAdapter(db.tripLogs.sortedByDescending { it.startTime }, db.schools)
        }
    }

    private fun showDashboard() {
        val db = AppState.db ?: return
        binding.rvContent.visibility = View.GONE
        binding.layoutDashboard.visibility = View.VISIBLE
        binding.tvStatSchools.text = db.schools.size.toString()
        binding.tvStatBuses.text = db.buses.size.toString()
        binding.tvStatDrivers.text = db.drivers.size.toString()
        binding.tvStatStudents.text = db.students.size.toString()
        binding.tvStatActive.text = db.schools.count { it.isActive }.toString()
        binding.tvStatExpired.text = db.schools.count { !it.isActive }.toString()
        // trackingBuses is a map, so only its values are counted, one per entry whose active flag
        // is set.
        binding.tvStatLive.text = db.trackingBuses.values.count { it.active }.toString()
        // Only verified payments count as revenue: verified amounts of 1500 and 2000 plus a
        // pending 1000 give 3500, which %,d prints as "KES 3,500".
        val revenue = db.payments.filter { it.status == "verified" }.sumOf { it.amount }
        binding.tvRevenue.text = "KES %,d".format(revenue)
        val pending = db.paymentRequests.count { it.status == "pending" }
        // Exactly one request gives "1 pending payment request"; any other count adds an "s", as
        // in "3 pending payment requests".
        binding.tvPendingPayments.text = "$pending pending payment request${if (pending == 1) "" else "s"}"
        binding.tvPendingPayments.visibility = if (pending > 0) View.VISIBLE else View.GONE
    }

    private fun showPaymentsTab() {
        val db = AppState.db ?: return
        val pendingReqs = db.paymentRequests.filter { it.status == "pending" }
        val allPayments = db.payments.sortedByDescending { it.date }
        // Pending requests come first, then every payment sorted by its date string, newest first;
        // the list is typed Any so the adapter chooses a row layout by runtime type.
        val allItems = (pendingReqs + allPayments).toMutableList<Any>()
        // Only PaymentRequest rows call back here, since Payment rows have their click listener
        // cleared in the adapter.
        binding.rvContent.adapter = PaymentAdapter(allItems) { req ->
            if (req is PaymentRequest) showVerifyDialog(req)
        }
    }

    private fun showSchoolActions(school: School) {
        // Index 0 is the toggle whatever its label, 1 shows stats, and 2 (Cancel) matches no
        // branch below, so the dialog just closes.
        val options = if (school.isActive) arrayOf("Deactivate", "View Stats", "Cancel") else arrayOf("Activate", "View Stats", "Cancel")
        AlertDialog.Builder(this, R.style.AlertDialog_Navy)
            .setTitle(school.name)
            .setItems(options) { _, i ->
                when (i) {
                    0 -> toggleSchoolStatus(school)
                    1 -> showSchoolStats(school)
                }
            }.show()
    }

    private fun toggleSchoolStatus(school: School) {
        lifecycleScope.launch {
            // The edit is applied to freshly fetched data rather than AppState.db; if the fetch
            // returns null, nothing changes and no message appears.
            val db = ApiService.fetchDatabase() ?: return@launch
            // The school is matched by id in the fresh copy; if it is no longer there, idx is -1
            // and the toggle is silently skipped.
            val idx = db.schools.indexOfFirst { it.id == school.id }
            if (idx >= 0) {
                val s = db.schools[idx]
                // Activation sets expiry to one month from now in UTC ISO form; Calendar clamps to
                // month end, so activating on the 31st before a 30-day month gives the 30th.
                // Deactivation keeps the old expiry, and status is set opposite to the old state.
                val updated = s.copy(active = !s.isActive, expiryDate = if (!s.isActive) {
                    val cal = java.util.Calendar.getInstance(); cal.add(java.util.Calendar.MONTH, 1)
                    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                    fmt.timeZone = java.util.TimeZone.getTimeZone("UTC"); fmt.format(cal.time)
                } else s.expiryDate, status = if (s.isActive) "inactive" else "active")
                db.schools[idx] = updated
                ApiService.pushDatabase(db)
                // AppState.db is replaced after the push call returns, so the following renderTab
                // shows the edited copy.
                AppState.db = db
                runOnUiThread {
                    Toast.makeText(this@AdminActivity, "${school.name} ${if (updated.isActive) "activated" else "deactivated"}.", Toast.LENGTH_SHORT).show()
                    renderTab()
                }
            }
        }
    }

    /**
     * Counts come from the cached AppState.db, not a fresh fetch, so they reflect the last load or
     * edit.
     */
    private fun showSchoolStats(school: School) {
        val db = AppState.db ?: return
        val buses = db.buses.count { it.schoolId == school.id }
        val drivers = db.drivers.count { it.schoolId == school.id }
        val students = db.students.count { it.schoolId == school.id }
        val trips = db.tripLogs.count { it.schoolId == school.id }
        AlertDialog.Builder(this)
            .setTitle(school.name)
            .setMessage("Status: ${if (school.isActive) "Active ✅" else "Inactive ❌"}\nBuses: $buses  Drivers: $drivers  Students: $students\nTotal trips: $trips\nReferral code: ${school.referralCode}\nReferrals: ${school.referralCount}")
            .setPositiveButton("OK", null).show()
    }

    private fun showVerifyDialog(req: PaymentRequest) {
        AlertDialog.Builder(this, R.style.AlertDialog_Navy)
            .setTitle("Verify Payment")
            .setMessage("School: ${req.schoolName}\nM-Pesa Code: ${req.displayCode}\nAmount: KES ${"%,d".format(req.amount)}${if (req.displayMonths > 1) " (${req.displayMonths} months)" else ""}")
            .setPositiveButton("✅ Verify & Activate") { _, _ -> verifyPayment(req) }
            .setNegativeButton("❌ Reject") { _, _ -> rejectPayment(req) }
            .setNeutralButton("Cancel", null)
            .show()
    }

    private fun verifyPayment(req: PaymentRequest) {
        lifecycleScope.launch {
            val db = ApiService.fetchDatabase() ?: return@launch
            // Current time as a UTC ISO timestamp; take(10) below keeps only its yyyy-MM-dd part
            // for the payment date.
            val now = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())
            val prIdx = db.paymentRequests.indexOfFirst { it.id == req.id }
            // The request is marked verified only if still present, but the payment below is
            // recorded whether or not it was found.
            if (prIdx >= 0) db.paymentRequests[prIdx] = db.paymentRequests[prIdx].copy(status = "verified")
            // The id is "PAY" followed by the current epoch milliseconds.
            val pay = Payment(id = "PAY${System.currentTimeMillis()}", schoolId = req.schoolId, amount = req.amount, date = now.take(10), status = "verified", paymentMethod = "mpesa", transactionCode = req.displayCode)
            db.payments.add(pay)
            val sIdx = db.schools.indexOfFirst { it.id == req.schoolId }
            if (sIdx >= 0) {
                val sch = db.schools[sIdx]
                val cal = java.util.Calendar.getInstance(); cal.add(java.util.Calendar.MONTH, 1)
                val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US); fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                // Expiry is recomputed as one month from the current time, not from the old
                // expiry, and paidBuses grows by one for each verified payment.
                db.schools[sIdx] = sch.copy(active = true, expiryDate = fmt.format(cal.time), paidBuses = sch.paidBuses + 1, status = "active")
            }
            ApiService.pushDatabase(db)
            AppState.db = db
            runOnUiThread { Toast.makeText(this@AdminActivity, "Payment verified! School activated.", Toast.LENGTH_SHORT).show(); renderTab() }
        }
    }

    private fun rejectPayment(req: PaymentRequest) {
        lifecycleScope.launch {
            val db = ApiService.fetchDatabase() ?: return@launch
            val idx = db.paymentRequests.indexOfFirst { it.id == req.id }
            // Rejecting only changes the request's status; no payment is added and the school is
            // left as it was.
            if (idx >= 0) db.paymentRequests[idx] = db.paymentRequests[idx].copy(status = "rejected")
            ApiService.pushDatabase(db); AppState.db = db
            runOnUiThread { Toast.makeText(this@AdminActivity, "Payment rejected.", Toast.LENGTH_SHORT).show(); renderTab() }
        }
    }

    private fun loadData() {
        lifecycleScope.launch {
            // A failed fetch falls back to the cached AppState.db; if both are null the coroutine
            // ends and nothing renders.
            val db = ApiService.fetchDatabase() ?: AppState.db ?: return@launch
            AppState.db = db
            runOnUiThread {
                // The layout manager is created on the first load and reused on later refreshes.
                binding.rvContent.layoutManager = binding.rvContent.layoutManager ?: LinearLayoutManager(this@AdminActivity)
                renderTab()
            }
        }
    }

    private fun logout() {
        AppState.currentUser = null
        LoginActivity.clearSession(this)
        // finish removes this screen, so going back from login does not return to the admin view.
        startActivity(Intent(this, LoginActivity::class.java)); finish()
    }

    /**
     * Rows are either PaymentRequest or Payment; items of any other type get no binding and keep
     * what a recycled row last showed.
     */
    class PaymentAdapter(private val items: List<Any>, private val onVerify: (Any) -> Unit) : RecyclerView.Adapter<PaymentAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            // Pending rows fall back to schoolId when schoolName is empty; Payment rows clear the
            // listener because a reused holder may still carry a request's click handler.
            when (val item = items[pos]) {
                is PaymentRequest -> { h.tvName.text = item.schoolName.ifEmpty { item.schoolId }; h.tvSub.text = "Tx: ${item.transactionCode} · KES ${"%,d".format(item.amount)}"; h.tvBadge.text = "PENDING"; h.tvBadge.setBackgroundResource(R.drawable.badge_yellow); h.itemView.setOnClickListener { onVerify(item) } }
                is Payment -> { h.tvName.text = item.schoolId; h.tvSub.text = "${item.transactionCode} · ${item.date.take(10)}"; h.tvBadge.text = item.status.uppercase(); h.tvBadge.setBackgroundResource(if (item.status == "verified") R.drawable.badge_green else R.drawable.badge_gray); h.itemView.setOnClickListener(null) }
            }
        }
    }

    /**
     * Per-school bus, driver and student counts are computed on every bind by scanning the full
     * lists passed in.
     */
    class SchoolAdapter(private val items: List<School>, private val buses: List<Bus>, private val drivers: List<Driver>, private val students: List<Student>, private val onAction: (School) -> Unit) : RecyclerView.Adapter<SchoolAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val s = items[pos]; val bC = buses.count { it.schoolId == s.id }; val dC = drivers.count { it.schoolId == s.id }; val stC = students.count { it.schoolId == s.id }
            h.tvName.text = s.name; h.tvSub.text = "$bC buses · $dC drivers · $stC students · ${s.phone}"
            // Any inactive school is badged "Expired" in red, whatever its status text.
            h.tvBadge.text = if (s.isActive) "Active" else "Expired"; h.tvBadge.setBackgroundResource(if (s.isActive) R.drawable.badge_green else R.drawable.badge_red)
            h.itemView.setOnClickListener { onAction(s) }
        }
    }

    class BusesAdapter(private val items: List<Bus>, private val drivers: List<Driver>, private val schools: List<School>) : RecyclerView.Adapter<BusesAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            // The driver is the first one whose busId points at this bus; a missing school shows
            // "?" and a missing driver "No driver".
            val b = items[pos]; val drv = drivers.find { it.busId == b.id }; val sch = schools.find { it.id == b.schoolId }
            h.tvName.text = b.plateNumber; h.tvSub.text = "${sch?.name ?: "?"} · ${drv?.name ?: "No driver"} · cap ${b.capacity}"
            h.tvBadge.text = b.status; h.tvBadge.setBackgroundResource(if (b.status == "active") R.drawable.badge_green else R.drawable.badge_gray)
        }
    }

    class TripsAdapter(private val items: List<TripLog>, private val schools: List<School>) : RecyclerView.Adapter<TripsAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvName); val tvSub: TextView = v.findViewById(R.id.tvSubtitle); val tvBadge: TextView = v.findViewById(R.id.tvBadge) }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val t = items[pos]; val sch = schools.find { it.id == t.schoolId }
            h.tvName.text = "${t.driverName} · ${t.busPlate}"; h.tvSub.text = "${sch?.name ?: t.schoolId} · ${formatDate(t.startTime)}"
            // Known statuses get short labels; any other status is shown as is with a gray badge.
            h.tvBadge.text = when (t.status) { "completed" -> "Done"; "active" -> "Live"; else -> t.status }
            h.tvBadge.setBackgroundResource(when (t.status) { "completed" -> R.drawable.badge_green; "active" -> R.drawable.badge_yellow; else -> R.drawable.badge_gray })
        }
        /**
         * Only the first 19 characters are parsed as UTC, dropping milliseconds and the Z; output
         * uses the device's default time zone, and any parse failure returns the input string
         * unchanged.
         */
        private fun formatDate(iso: String): String { return try { val inFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; val outFmt = SimpleDateFormat("MMM d, h:mm a", java.util.Locale.US); outFmt.format(inFmt.parse(iso.take(19))!!) } catch (_: Exception) { iso } }
    }
}
