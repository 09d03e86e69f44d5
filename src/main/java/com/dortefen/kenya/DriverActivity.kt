/*
 * Runs the driver screen of a school bus tracking app. It starts and ends trips, marks students as
 * boarded, and raises SOS alerts. Each action follows the same pattern: fetch the shared database
 * through ApiService, falling back to the cached AppState.db when the fetch yields null; mutate it
 * in place; store it back in AppState.db; then push the whole object with pushDatabase. Trip state
 * lives in the global AppState (isTracking, busId, path, boardedStudents), which
 * LocationTrackingService and this screen both read. The foreground service, its binding and a
 * partial wake lock are started together when a trip begins and released together when it ends.
 */
package com.dortefen.kenya

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortefen.kenya.api.ApiService
import com.dortefen.kenya.databinding.ActivityDriverBinding
import com.dortefen.kenya.models.AppDatabase
import com.dortefen.kenya.models.AppNotification
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.CurrentUser
import com.dortefen.kenya.models.LatLng
import com.dortefen.kenya.models.Route
import com.dortefen.kenya.models.SosEvent
import com.dortefen.kenya.models.Student
import com.dortefen.kenya.models.TrackingEntry
import com.dortefen.kenya.models.TripLog
import com.dortefen.kenya.services.LocationTrackingService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Requires AppState.currentUser to be a DriverUser with an assigned bus; otherwise onCreate
 * finishes the activity before any listener is installed.
 */
class DriverActivity : AppCompatActivity() {

    /**
     * View binding, assigned in onCreate before any other member touches the views.
     */
    private lateinit var b: ActivityDriverBinding
    /**
     * Set only from the ServiceConnection callbacks, so it stays false from the bindService call
     * until onServiceConnected runs; it guards every unbindService call.
     */
    private var serviceBound = false
    /**
     * Service instance obtained from the LocalBinder while bound, and null otherwise.
     */
    private var trackingService: LocationTrackingService? = null
    /**
     * Partial wake lock held for the length of a trip; acquireWakeLock replaces this reference and
     * releaseWakeLock sets it back to null.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        private const val REQ_LOCATION = 101
        private const val REQ_BG_LOCATION = 102

        /**
         * Sums great-circle (haversine) distances between consecutive points and rounds to one
         * decimal. For example, (0,0) to (0,1) gives a = sin²(0.0087266) ≈ 7.615e-5 and a central
         * angle ≈ 0.0174533 rad. Multiplied by 6371 that is ≈ 111.195 km, and
         * Math.round(1111.95)/10.0 = 111.2. Empty or single-point lists return 0.0.
         */
        fun calcDistance(pts: List<LatLng>): Double {
            if (pts.size < 2) return 0.0
            var total = 0.0
            for (i in 1 until pts.size) {
                val earthRadiusKm = 6371.0
                val dLat = Math.toRadians(pts[i].lat - pts[i-1].lat)
                val dLng = Math.toRadians(pts[i].lng - pts[i-1].lng)
                val a = Math.sin(dLat/2)*Math.sin(dLat/2) +
                        Math.cos(Math.toRadians(pts[i-1].lat))*Math.cos(Math.toRadians(pts[i].lat)) *
                        (Math.sin(dLng/2)*Math.sin(dLng/2))
                // The central angle is 2·atan2(√a, √(1−a)), and multiplying by the Earth radius
                // turns it into kilometres.
                total += earthRadiusKm * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a))
            }
            // Multiplying by 10, rounding to a Long and dividing by 10.0 keeps one decimal place;
            // 3.46 becomes 3.5.
            return Math.round(total * 10) / 10.0
        }

        /**
         * Formats the current instant in UTC with milliseconds and a literal Z. Because the format
         * is fixed, these strings sort chronologically as plain text, and their first 10
         * characters are the yyyy-MM-dd date.
         */
        fun isoNow(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
    }

    /**
     * Both getters re-read AppState on each access and yield null when the signed-in user is not a
     * driver.
     */
    private val driver get() = (AppState.currentUser as? CurrentUser.DriverUser)?.driver
    private val bus get() = (AppState.currentUser as? CurrentUser.DriverUser)?.bus

    // ── Service binding ────────────────────────────────────────────────────
    private val serviceConnection = object : ServiceConnection {
        // The cast assumes the binder comes from LocationTrackingService's LocalBinder, which is
        // the only service this connection is bound to.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            trackingService = (binder as LocationTrackingService.LocalBinder).getService()
            serviceBound = true
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBound = false; trackingService = null
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityDriverBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Leaves the screen when there is no driver or bus; the `return` exits onCreate, so
        // nothing below runs.
        val drv = driver ?: run { finish(); return }
        val assignedBus = bus ?: run { finish(); return }
        b.tvDriverName.text = drv.name
        b.tvBusPlate.text = "${assignedBus.plateNumber} · ${AppState.db?.schools?.find{it.id==drv.schoolId}?.name?:""}"

        // The callback may be invoked off the main thread, so it is wrapped in runOnUiThread
        // before views are touched; onDestroy clears it.
        AppState.onLocationUpdate = { lat, lng -> runOnUiThread { updateLocationDisplay(lat, lng) } }

        b.btnStartPublic.setOnClickListener { confirmStartTrip("public") }
        b.btnStartPrivate.setOnClickListener { confirmStartTrip("private") }
        b.btnStopTrip.setOnClickListener { confirmStopTrip() }
        b.btnLogout.setOnClickListener { logout() }
        b.btnRefresh.setOnClickListener { loadData() }
        b.btnSOS.setOnClickListener { confirmSOS() }

        // Pulse animation on SOS button (0.9s breathe)
        val pulse = ObjectAnimator.ofFloat(b.btnSOS, "alpha", 1f, 0.55f).apply {
            // REVERSE with INFINITE repeat swings alpha 1 → 0.55 → 1 for as long as the activity
            // lives.
            duration = 900; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
        }
        pulse.start()

        b.rvStudents.layoutManager = LinearLayoutManager(this)
        b.rvTrips.layoutManager = LinearLayoutManager(this)

        // If already tracking when activity starts, restore UI
        if (AppState.isTracking) {
            // Restores a trip that AppState already knows is running: it redraws the live card,
            // re-acquires the wake lock and rebinds, but does not restart the service.
            showTrackingUI()
            acquireWakeLock()
            bindToService()
        } else {
            showIdleUI()
        }

        // Runs on every creation, so a trip recorded only in the remote database can still be
        // rejoined by loadData.
        loadData()
    }

    /**
     * Refreshes both lists and reconciles local tracking state with the database. It is called on
     * refresh, at creation, after a trip starts and after it stops.
     */
    private fun loadData() {
        lifecycleScope.launch {
            // When both the remote fetch and the cache are null the coroutine ends without
            // touching the UI. A successful fetch overwrites the cache.
            val db = ApiService.fetchDatabase() ?: AppState.db ?: return@launch
            AppState.db = db
            runOnUiThread {
                val bus = bus ?: return@runOnUiThread
                val students = db.students.filter { it.busId == bus.id }
                // The adapter receives the live AppState.boardedStudents set, so taps in the list
                // mutate the global set directly before onStudentBoardingToggle runs.
                b.rvStudents.adapter = StudentAdapter(students, AppState.boardedStudents) { st, checked ->
                    onStudentBoardingToggle(st, checked, db)
                }
                b.tvStudentCount.text = "${students.size} students on this bus"

                // Sorting descending by the ISO startTime string puts the newest trips first; only
                // this driver's ten most recent are shown.
                val trips = db.tripLogs.filter{it.driverId==(driver?.id ?: "")}.sortedByDescending{it.startTime}.take(10)
                b.rvTrips.adapter = TripAdapter(trips)

                // Rejoin an active session recorded for this bus and driver
                val activeTracking = db.trackingBuses[bus.id]
                // Rejoins only when the database holds an active entry for this bus whose driverId
                // matches this driver. The boarded set is replaced wholesale from that entry.
                if (activeTracking?.active == true && activeTracking.driverId == driver?.id) {
                    AppState.isTracking = true
                    AppState.busId = bus.id
                    AppState.driverId = driver?.id ?: ""
                    AppState.tripMode = activeTracking.mode
                    AppState.boardedStudents.clear()
                    AppState.boardedStudents.addAll(activeTracking.boardedStudents)
                    activeTracking.location?.let { loc -> updateLocationDisplay(loc.lat, loc.lng) }
                    showTrackingUI()
                    // The service is started again only when the activity is not bound to it.
                    if (!serviceBound) { startLocationService(activeTracking.mode); bindToService() }
                } else if (!AppState.isTracking) {
                    // If AppState says tracking but the database has no active entry, neither
                    // branch runs and the live UI is left as it is.
                    showIdleUI()
                }
            }
        }
    }

    // ── SOS ────────────────────────────────────────────────────────────────
    private fun confirmSOS() {
        AlertDialog.Builder(this, R.style.AlertDialog_Navy)
            .setTitle("🆘 Send Emergency Alert?")
            .setMessage("This will immediately alert school administration and the admin with your current location.\n\nOnly use in a real emergency.")
            .setPositiveButton("SEND SOS") { _, _ -> triggerSOS() }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Builds an SosEvent, adds one notification per admin plus one for the driver's school, and
     * pushes the database. The alert can be sent even when no bus is assigned; the plate then
     * becomes "Unknown".
     */
    private fun triggerSOS() {
        val drv = driver ?: return
        val assignedBus = bus
        lifecycleScope.launch {
            val db = ApiService.fetchDatabase() ?: AppState.db ?: return@launch
            val timestamp = isoNow()
            // Coordinates are attached only while a trip is tracking; otherwise the event carries
            // a null location.
            val loc = if (AppState.isTracking)
                LatLng(AppState.currentLat, AppState.currentLng) else null

            val sos = SosEvent(
                id = "SOS${System.currentTimeMillis()}",
                driverId = drv.id,
                driverName = drv.name,
                busId = assignedBus?.id,
                busPlate = assignedBus?.plateNumber ?: "Unknown",
                schoolId = drv.schoolId,
                location = loc,
                timestamp = timestamp,
                resolved = false
            )
            db.sos.add(sos)

            // Notify admin
            for (admin in db.admins) {
                // Ids combine the current millisecond with the admin id, so notifications created
                // in the same loop differ by admin.
                db.notifications.add(AppNotification(
                    id = "NOT${System.currentTimeMillis()}_${admin.id}",
                    role = "admin", userId = admin.id,
                    type = "sos",
                    title = "🆘 EMERGENCY: ${drv.name}",
                    message = "Bus ${sos.busPlate} has triggered SOS! Check dashboard immediately.",
                    read = false, timestamp = timestamp
                ))
            }
            // Notify school
            val school = db.schools.find{it.id==drv.schoolId}
            // The school notification is skipped when the driver's schoolId matches no school.
            if (school != null) {
                db.notifications.add(AppNotification(
                    id = "NOT${System.currentTimeMillis()}_school",
                    role = "school", userId = school.id,
                    type = "sos",
                    title = "🆘 EMERGENCY: ${drv.name}",
                    message = "Bus ${sos.busPlate} has triggered an emergency SOS!",
                    read = false, timestamp = timestamp
                ))
            }

            AppState.db = db
            // The confirmation dialog below is shown once pushDatabase returns.
            ApiService.pushDatabase(db)

            runOnUiThread {
                AlertDialog.Builder(this@DriverActivity, R.style.AlertDialog_Navy)
                    .setTitle("🆘 Alert Sent")
                    .setMessage("Emergency alert has been sent to school administration and system admin.\n\nStay calm — help is on the way.")
                    .setPositiveButton("OK", null).show()
            }
        }
    }

    // ── Trip control ───────────────────────────────────────────────────────
    private fun confirmStartTrip(mode: String) {
        // Block if subscription lapsed or not yet active
        val school = AppState.db?.schools?.find { it.id == driver?.schoolId }
        // A trip is blocked only when the school is found and inactive. If the cache is null or
        // the school is missing, the start dialog still appears.
        if (school != null && !school.isActive) {
            AlertDialog.Builder(this, R.style.AlertDialog_Navy)
                .setTitle("Cannot Start Trip")
                .setMessage("Your school's subscription is not active.\n\nPlease contact school administration to renew the subscription before trips can be started.")
                .setPositiveButton("OK", null).show()
            return
        }
        val label = if (mode == "public") "School Run" else "Private Trip"
        AlertDialog.Builder(this, R.style.AlertDialog_Navy)
            .setTitle("Start $label?")
            .setMessage("This will begin GPS tracking. Parents will see your location in real time.")
            .setPositiveButton("Start") { _, _ -> startTrip(mode) }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Registers the trip in the database first, then switches the device into tracking mode on the
     * UI thread.
     */
    private fun startTrip(mode: String) {
        // When fine location is not yet granted this only requests it and returns, so the driver
        // must tap Start again after granting.
        if (!checkLocationPermission()) return
        val drv = driver ?: return
        val assignedBus = bus ?: return

        // Trip identifiers are set and the previous path cleared before the network call, so the
        // service starts with an empty path.
        AppState.busId = assignedBus.id
        AppState.driverId = drv.id
        AppState.tripMode = mode
        AppState.path.clear()

        lifecycleScope.launch {
            val db = ApiService.fetchDatabase() ?: AppState.db ?: return@launch
            val ts = isoNow()
            // Mark bus as tracking in DB
            db.trackingBuses[assignedBus.id] = TrackingEntry(
                active = true, busId = assignedBus.id,
                driverId = drv.id, mode = mode,
                location = null,
                boardedStudents = mutableListOf(),
                timestamp = ts
            )
            // Create trip log
            db.tripLogs.add(TripLog(
                id = "TRP${System.currentTimeMillis()}",
                driverId = drv.id, driverName = drv.name,
                busId = assignedBus.id, busPlate = assignedBus.plateNumber,
                schoolId = drv.schoolId, startTime = ts,
                endTime = null, status = "active", mode = mode
            ))
            AppState.db = db
            // The TrackingEntry starts with no location and no boarded students, and the TripLog
            // is stored with status "active"; stopTrip later completes it by bus id.
            ApiService.pushDatabase(db)
            runOnUiThread {
                // Order matters: isTracking must be true before loadData runs, or the
                // reconciliation in loadData would redraw the idle UI.
                AppState.isTracking = true
                showTrackingUI()
                acquireWakeLock()
                startLocationService(mode)
                bindToService()
                loadData()
            }
        }
    }

    // ── Student boarding ───────────────────────────────────────────────────
    private fun onStudentBoardingToggle(student: Student, boarded: Boolean, db: AppDatabase) {
        // Receives the state the adapter has already applied to the shared set. With no trip
        // running, the set change is reversed and the list redrawn, so a tap off-trip leaves
        // nothing changed.
        if (!AppState.isTracking) {
            if (boarded) AppState.boardedStudents.remove(student.id) else AppState.boardedStudents.add(student.id)
            b.rvStudents.adapter?.notifyDataSetChanged()
            Toast.makeText(this, "Start a trip first to mark boarding.", Toast.LENGTH_SHORT).show(); return
        }
        val assignedBus = bus ?: return
        lifecycleScope.launch {
            // Falls back to the database passed in from loadData when the fetch yields null.
            val fresh = ApiService.fetchDatabase() ?: db
            val entry = fresh.trackingBuses[assignedBus.id]
            // Without a tracking entry for the bus, the boarded list is not updated in the
            // database, but the parent notification below can still be added.
            if (entry != null) {
                val updated = entry.boardedStudents.toMutableList()
                if (boarded && !updated.contains(student.id)) updated.add(student.id)
                else if (!boarded) updated.remove(student.id)
                // Adding only when absent keeps the list free of duplicates; removing an id that
                // is not present leaves it unchanged.
                fresh.trackingBuses[assignedBus.id] = entry.copy(boardedStudents = updated)
            }
            if (boarded) {
                // Only boarding (not unboarding) notifies anyone, and only the first parent whose
                // studentIds include the student.
                val parent = fresh.parents.find { student.id in it.studentIds }
                if (parent != null) {
                    // The clock time in the message uses the device's default time zone, while the
                    // notification timestamp uses UTC from isoNow.
                    val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                    fresh.notifications.add(AppNotification(
                        id = "BRD${System.currentTimeMillis()}_${parent.id}",
                        role = "parent", userId = parent.id,
                        type = "boarding",
                        title = "✅ ${student.name} has boarded",
                        message = "${student.name} boarded bus ${assignedBus.plateNumber} at $time",
                        read = false, timestamp = isoNow()
                    ))
                }
            }
            AppState.db = fresh
            ApiService.pushDatabase(fresh)
            runOnUiThread {
                val msg = if (boarded) "✅ ${student.name} boarded" else "${student.name} removed from boarded list"
                Toast.makeText(this@DriverActivity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun confirmStopTrip() {
        AlertDialog.Builder(this, R.style.AlertDialog_Navy)
            .setTitle("End Trip?")
            .setMessage("GPS tracking will stop. This trip will be recorded in history.")
            .setPositiveButton("End Trip") { _, _ -> stopTrip() }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Local shutdown happens first and does not depend on the network: service, wake lock, GPS
     * cache, boarded set and isTracking are all cleared before the database is fetched.
     */
    private fun stopTrip() {
        stopLocationService()
        releaseWakeLock()

        // Clear offline GPS cache — trip completed cleanly
        val prefs = getSharedPreferences("gps_cache", Context.MODE_PRIVATE)
        // Removes the cached path stored under "path_" plus the bus id in the gps_cache
        // preferences; with no bus the key is "path_".
        prefs.edit().remove("path_${bus?.id ?: ""}").apply()
        AppState.boardedStudents.clear()
        AppState.isTracking = false

        lifecycleScope.launch {
            // If both the fetch and the cache are null the coroutine ends here, so no trip log is
            // completed and the UI is not switched back.
            val db = ApiService.fetchDatabase() ?: AppState.db ?: return@launch
            val assignedBus = bus ?: return@launch
            val ts = isoNow()

            // End all active trips for this bus
            db.tripLogs.filter { it.busId == assignedBus.id && it.status == "active" }.forEach { t ->
                val updated = t.copy(endTime = ts, status = "completed")
                // TripLog entries are replaced by copy, so the updated instance is written back at
                // the index of the matching id.
                val idx = db.tripLogs.indexOfFirst { it.id == t.id }
                if (idx >= 0) db.tripLogs[idx] = updated
            }

            // Save route
            if (AppState.path.isNotEmpty()) db.routes.add(Route(
                id = "RTE${System.currentTimeMillis()}",
                busId = assignedBus.id, busPlate = assignedBus.plateNumber,
                driverId = driver?.id ?: "", driverName = driver?.name ?: "",
                schoolId = driver?.schoolId ?: "",
                startTime = db.trackingBuses[assignedBus.id]?.timestamp ?: ts,
                endTime = ts,
                path = AppState.path.toList(),
                distanceKm = calcDistance(AppState.path),
                date = ts.take(10)
            ))

            // Remove from tracking
            db.trackingBuses.remove(assignedBus.id)
            // The Route, saved only when the path holds points, copies the path before this clear.
            // Its start time comes from the tracking entry's timestamp, or from the stop time when
            // the entry is missing.
            AppState.path.clear()

            AppState.db = db
            ApiService.pushDatabase(db)

            runOnUiThread {
                showIdleUI()
                loadData()
                Toast.makeText(this@DriverActivity, "Trip ended and saved.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── UI helpers ─────────────────────────────────────────────────────────
    private fun showTrackingUI() {
        b.cardLive.visibility = View.VISIBLE
        b.cardIdle.visibility = View.GONE
        b.btnStopTrip.visibility = View.VISIBLE
        b.tvMode.text = if (AppState.tripMode == "public") "School Run" else "Private Trip"
        checkLocationHealth()
    }

    /**
     * Shows at most one dialog. A missing fine-location permission takes precedence, and the
     * GPS-off dialog appears only when the permission is granted.
     */
    private fun checkLocationHealth() {
        val permGranted = ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // A null LocationManager counts as location switched off.
        val locationOn = getSystemService(LocationManager::class.java)?.isLocationEnabled ?: false

        when {
            !permGranted -> {
                AlertDialog.Builder(this, R.style.AlertDialog_Navy)
                    .setTitle("Location Permission Missing")
                    .setMessage("SchoolBus Kenya needs Location permission to track the bus.\n\nGo to:\nSettings → Apps → SchoolBus Kenya → Permissions → Location → Allow while using app")
                    .setPositiveButton("Open App Settings") { _, _ ->
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", packageName, null)
                        })
                    }
                    .setNegativeButton("Cancel", null).show()
            }
            !locationOn -> {
                AlertDialog.Builder(this, R.style.AlertDialog_Navy)
                    .setTitle("Location (GPS) is Turned Off")
                    .setMessage("Your phone's Location switch is OFF. GPS tracking cannot work until you turn it on.\n\nTap 'Open Settings' → turn on Location.")
                    .setPositiveButton("Open Settings") { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }
    }
    private fun showIdleUI() {
        b.cardLive.visibility = View.GONE
        b.cardIdle.visibility = View.VISIBLE
        b.btnStopTrip.visibility = View.GONE
    }
    /**
     * The distance is recomputed over the whole path on each update, so its cost grows with the
     * number of points.
     */
    private fun updateLocationDisplay(lat: Double, lng: Double) {
        b.tvLocation.text = "%.5f, %.5f".format(lat, lng)
        b.tvPathPoints.text = "${AppState.path.size} GPS points · ${calcDistance(AppState.path)} km"
    }

    // ── Foreground Service control ─────────────────────────────────────────
    private fun startLocationService(mode: String) {
        // Missing bus or driver ids are sent as empty strings; the mode is "public" or "private"
        // as chosen on the start buttons.
        val intent = Intent(this, LocationTrackingService::class.java).apply {
            putExtra("busId",    bus?.id ?: "")
            putExtra("driverId", driver?.id ?: "")
            putExtra("mode",     mode)
        }
        // The service is started as a foreground service so it keeps running after the activity is
        // unbound.
        startForegroundService(intent)
    }
    private fun stopLocationService() {
        val stopIntent = Intent(this, LocationTrackingService::class.java).apply {
            action = LocationTrackingService.ACTION_STOP
        }
        // Stopping is requested through an intent carrying ACTION_STOP rather than stopService, so
        // the service handles its own shutdown; the activity then unbinds if bound.
        startService(stopIntent)
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }
    private fun bindToService() {
        val intent = Intent(this, LocationTrackingService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running; serviceBound turns true only
        // when onServiceConnected fires.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }
    private fun acquireWakeLock() {
        val pm = getSystemService(PowerManager::class.java)
        // A partial wake lock keeps the CPU running with the screen off. It is acquired without a
        // timeout, so it is held until releaseWakeLock.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SchoolBus:GpsWakeLock")
        wakeLock?.acquire()
    }
    private fun releaseWakeLock() {
        // Releasing only when held avoids the exception that WakeLock.release throws on a lock
        // that is not held.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    // ── Location permission ─────────────────────────────────────────────────
    private fun checkLocationPermission(): Boolean {
        // Returns false only when fine location is missing. A missing background permission is
        // requested, but the trip still proceeds while the user decides.
        val fine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val bgGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        if (fine != PackageManager.PERMISSION_GRANTED) {
            // Step 1: request foreground location first
            ActivityCompat.requestPermissions(this, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), REQ_LOCATION)
            // Coarse is requested alongside fine; the result handler checks only the first entry,
            // which is fine location.
            return false
        }
        // Step 2: if foreground is granted, request background (Android 10+)
        if (bgGranted != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= 29) {
            // Background location must be requested separately from foreground location on API 29
            // and above.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQ_BG_LOCATION
            )
        }
        return true
    }

    /**
     * Only toasts and the follow-up background request happen here; no trip starts automatically
     * after a grant.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        when (code) {
            REQ_LOCATION -> {
                // An empty results array (a cancelled request) yields null here and is treated as
                // a denial.
                if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // Now ask for background location separately
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            REQ_BG_LOCATION)
                    } else {
                        Toast.makeText(this, "Location granted. Tap Start Trip.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, "Location permission needed for bus tracking.", Toast.LENGTH_LONG).show()
                }
            }
            REQ_BG_LOCATION -> {
                if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Background location granted — GPS will work with screen off. Tap Start Trip.", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "Background location denied. GPS will only work while the app is open.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun logout() {
        // Logout is refused while tracking so a trip cannot be left running without a signed-in
        // driver.
        if (AppState.isTracking) {
            Toast.makeText(this, "End the current trip before logging out.", Toast.LENGTH_SHORT).show(); return
        }
        AppState.currentUser = null
        LoginActivity.clearSession(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Cleared so AppState stops holding a callback into this destroyed activity.
        AppState.onLocationUpdate = null
        releaseWakeLock()
        // Unbinding does not stop the started foreground service, so tracking continues after the
        // activity is gone; the wake lock, however, is released above.
        if (serviceBound) unbindService(serviceConnection)
        super.onDestroy()
    }

    // ── Adapters ───────────────────────────────────────────────────────────
    class StudentAdapter(
        private val items: List<Student>,
        private val boarded: MutableSet<String>,
        private val onToggle: (Student, Boolean) -> Unit,
    ) : RecyclerView.Adapter<StudentAdapter.VH>() {
        /**
         * Holds the row views of item_person; the subtitle shows admission number and grade.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvName: TextView = v.findViewById(R.id.tvName)
            val tvAdm: TextView = v.findViewById(R.id.tvSubtitle)
            val tvBadge: TextView = v.findViewById(R.id.tvBoardingBadge)
            val tvAvatar: TextView = v.findViewById(R.id.tvAvatar)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(
            android.view.LayoutInflater.from(p.context).inflate(R.layout.item_person, p, false))
        /**
         * A row shows "Boarded" with a green badge when the student's id is in the shared set, and
         * "Tap to board" with a gray badge otherwise.
         */
        override fun onBindViewHolder(h: VH, pos: Int) {
            val s = items[pos]
            val isBoarded = s.id in boarded
            h.tvName.text = s.name
            h.tvAdm.text = "${s.admissionNumber} · ${s.grade}"
            h.tvBadge.visibility = View.VISIBLE
            h.tvBadge.text = if (isBoarded) "✅ Boarded" else "Tap to board"
            h.tvBadge.setBackgroundResource(if (isBoarded) R.drawable.badge_green else R.drawable.badge_gray)
            h.tvAvatar.text = if (isBoarded) "✅" else "👤"
            h.itemView.setOnClickListener {
                // The new state is the opposite of current membership. The set is flipped and the
                // row redrawn before onToggle, so the callback sees the already-applied state.
                val nowBoarded = s.id !in boarded
                if (nowBoarded) boarded.add(s.id) else boarded.remove(s.id)
                notifyItemChanged(pos)
                onToggle(s, nowBoarded)
            }
        }
        override fun getItemCount() = items.size
    }

    /**
     * Read-only list of trip logs, reusing item_trip with its name, subtitle and badge fields.
     */
    class TripAdapter(private val items: List<TripLog>) : RecyclerView.Adapter<TripAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvMode: TextView = v.findViewById(R.id.tvName)
            val tvDate: TextView = v.findViewById(R.id.tvSubtitle)
            val tvStatus: TextView = v.findViewById(R.id.tvBadge)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(
            android.view.LayoutInflater.from(p.context).inflate(R.layout.item_trip, p, false))
        override fun onBindViewHolder(h: VH, pos: Int) {
            val trip = items[pos]
            h.tvMode.text = if (trip.mode == "public") "School Run" else "Private Trip"
            h.tvDate.text = formatDate(trip.startTime)
            // Maps "completed" to Done (green) and "active" to Live (yellow); any other status
            // shows its raw text on a gray badge.
            h.tvStatus.text = when (trip.status) { "completed"->"Done"; "active"->"Live"; else->trip.status }
            h.tvStatus.setBackgroundResource(when (trip.status) { "completed"->R.drawable.badge_green; "active"->R.drawable.badge_yellow; else->R.drawable.badge_gray })
        }
        override fun getItemCount() = items.size
        /**
         * Parses the first 19 characters (yyyy-MM-ddTHH:mm:ss) as UTC and prints them in the
         * device's default zone as, for example, "Mar 5, 2:07 PM". Any parse failure returns the
         * input string unchanged.
         */
        private fun formatDate(iso: String): String = try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val out = SimpleDateFormat("MMM d, h:mm a", Locale.US)
            out.format(sdf.parse(iso.take(19))!!)
        } catch (e: Exception) { iso }
    }
}
