/*
 * Drives the driver screen end to end against the stub. It lists students and trips, refuses a
 * trip for an inactive school, starts public and private trips and feeds GPS fixes through the
 * tracking service. It also covers boarding, ending a trip, SOS, rejoining a running trip and the
 * refresh and logout rules. One service controller is built per test and its binder is registered
 * before the screen opens. Tests that need the service running hand it the start intent the screen
 * recorded. Server-side effects are checked only after waiting for them, since pushes are
 * asynchronous.
 */
package com.dortefen.kenya

import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.dortefen.kenya.databinding.ActivityDriverBinding
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.LatLng
import com.dortefen.kenya.models.Student
import com.dortefen.kenya.models.TripLog
import com.dortefen.kenya.services.LocationTrackingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

class DriverTest : AppTest() {
    private lateinit var a: DriverActivity
    private lateinit var b: ActivityDriverBinding
    /**
     * Built at construction but created only in openDriver. runService and the stop check reuse
     * this controller, so every step acts on the same service object.
     */
    private val service = Robolectric.buildService(LocationTrackingService::class.java)

    private fun openDriver() {
        grantLocation()
        val component = android.content.ComponentName(app, LocationTrackingService::class.java)
        // Robolectric answers any bindService for this component with this binder, tying the
        // screen to the service the test controls.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.create().get().onBind(null))
        a = open(DriverActivity::class.java, driverUser())
        b = binding(a)
        // The students adapter appears only after the screen has loaded its data.
        waitFor("students") { b.rvStudents.adapter != null }
    }

    /**
     * The button opens a confirmation dialog. The wait needs both a new students adapter object
     * and an active tracking entry for BUS001, the bus of the default plate, on the stub.
     */
    private fun startTrip(button: View) {
        val before = b.rvStudents.adapter
        button.performClick()
        press(BUTTON_POSITIVE)
        waitFor("trip on server") { b.rvStudents.adapter !== before && serverDb().trackingBuses["BUS001"]?.active == true }
    }

    /**
     * Drains every recorded service start, so a later call sees only starts made after this one.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** The host's part: runs the service that the screen started, as the device would. */
    private fun runService(): ServiceController<LocationTrackingService> =
        service.withIntent(startedServices().first()).startCommand(0, 1)

    /**
     * For each point, advances the main clock by one GPS interval, delivers a fix to the shadow
     * LocationManager, then runs the callbacks it triggers.
     */
    private fun feed(vararg points: LatLng) = points.forEach {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AppConfig.GPS_INTERVAL_MS))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(it.lat, it.lng))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The school is activated first because an inactive school cannot start a trip.
     */
    private fun activeTrip(private: Boolean = false) {
        activateSchool("Nairobi Hill Academy")
        openDriver()
        startTrip(if (private) b.btnStartPrivate else b.btnStartPublic)
    }

    /**
     * Twelve completed trips for this driver and one later trip for another driver. Only ten rows
     * exist and the first is the day-12 trip, whose 07:00 UTC start reads 10:00 AM at UTC+3; the
     * other driver's trip is not listed.
     */
    @Test fun headerStudentsAndLastTenTrips() {
        editServer { db ->
            (1..12).forEach { db.tripLogs.add(TripLog("T$it", "DRV001", "John Kamau", "BUS001", "KBC123X", "SCH001", "2026-12-%02dT07:00:00.000Z".format(it), status = "completed")) }
            db.tripLogs.add(TripLog("X", "DRV002", "Peter Mwangi", "BUS002", "KDA456Y", "SCH001", "2026-12-30T07:00:00.000Z"))
        }
        openDriver()
        assertEquals("John Kamau", b.tvDriverName.text.toString())
        assertEquals("KBC123X · Nairobi Hill Academy", b.tvBusPlate.text.toString())
        assertEquals("2 students on this bus", b.tvStudentCount.text.toString())
        // A student row reads icon, name, admission and grade line, then the boarding hint.
        assertEquals(listOf("👤", "Amani Otieno", "ADM001 · Grade 4", "Tap to board"), texts(rows(b.rvStudents)[0]))
        val trips = rows(b.rvTrips)
        assertEquals(10, b.rvTrips.adapter!!.itemCount)
        assertEquals(listOf("School Run", "Dec 12, 10:00 AM", "Done"), texts(trips[0]))
    }

    /**
     * The stub's school starts inactive, so the click shows the refusal dialog and tracking stays
     * off.
     */
    @Test fun inactiveSchoolCannotStartTrip() {
        openDriver()
        b.btnStartPublic.performClick()
        assertTrue(dialogText().contains("Cannot Start Trip"))
        assertFalse(AppState.isTracking)
    }

    /**
     * The private mode must appear on both the tracking entry and the one trip log. The service
     * start intent must carry the bus id.
     */
    @Test fun startedTripReachesServerAndRunsServiceInForeground() {
        activeTrip(private = true)
        val db = serverDb()
        assertEquals("private", db.trackingBuses["BUS001"]!!.mode)
        assertEquals(listOf("active" to "private"), db.tripLogs.map { it.status to it.mode })
        val intent = startedServices().first()
        assertEquals(LocationTrackingService::class.java.name, intent.component!!.className)
        assertEquals("BUS001", intent.getStringExtra("busId"))
        assertEquals(View.VISIBLE, b.cardLive.visibility)
        assertEquals("Private Trip", b.tvMode.text.toString())
        // Running the start command must attach the service's notification as a foreground
        // notification.
        assertTrue(shadowOf(service.withIntent(intent).startCommand(0, 1).get()).isLastForegroundNotificationAttached)
    }

    @Test fun gpsFixesReachScreenCacheAndServer() {
        activeTrip()
        runService()
        feed(LatLng(-1.28, 36.82), LatLng(-1.29, 36.83))
        // The shared state holds the latest of the two fixes.
        assertEquals(-1.29, AppState.currentLat, 0.0)
        assertEquals("-1.29000, 36.83000", b.tvLocation.text.toString())
        // The fixes differ by 0.01° in latitude and longitude, roughly 1.57 km apart on the
        // ground; the screen shows 1.6 km.
        assertEquals("2 GPS points · 1.6 km", b.tvPathPoints.text.toString())
        // The path is cached in the gps_cache preferences under path_ plus the bus id.
        assertTrue(a.getSharedPreferences("gps_cache", Context.MODE_PRIVATE).getString("path_BUS001", "")!!.contains("36.83"))
        // The server path fills in asynchronously, so the test waits until both points are there.
        waitFor("path on server") { serverDb().trackingBuses["BUS001"]?.path?.size == 2 }
        assertEquals(LatLng(-1.29, 36.83), serverDb().trackingBuses["BUS001"]!!.location)
    }

    @Test fun boardingNeedsTripThenReachesServerAndParent() {
        openDriver()
        rows(b.rvStudents)[0].performClick()
        // A tap before any trip only shows this toast.
        assertEquals("Start a trip first to mark boarding.", toast())
        // Drains any starts so far, so later calls see only those from the trip below.
        startedServices()
        // activeTrip opens a second driver screen, and a and b now refer to it.
        activeTrip()
        rows(b.rvStudents)[0].performClick()
        assertEquals("✅ Boarded", texts(rows(b.rvStudents)[0]).last())
        waitFor("boarding on server") { serverDb().trackingBuses["BUS001"]!!.boardedStudents == listOf("STU001") }
        val note = serverDb().notifications.single()
        assertEquals(listOf("parent", "PAR001", "boarding"), listOf(note.role, note.userId, note.type))
        // The message ends with " at " and a device-local time. The gap to now is taken modulo one
        // day, so a boarding just before midnight still falls within 60 seconds.
        val boardedAt = java.time.LocalTime.parse(note.message.substringAfterLast(" at ")).toSecondOfDay()
        assertTrue(note.message, Math.floorMod(java.time.LocalTime.now().toSecondOfDay() - boardedAt, 86400) < 60)
    }

    @Test fun endTripCompletesLogSavesRouteAndClearsTracking() {
        activeTrip()
        runService()
        feed(LatLng(-1.28, 36.82), LatLng(-1.29, 36.83))
        waitFor("path on server") { serverDb().trackingBuses["BUS001"]?.path?.size == 2 }
        b.btnStopTrip.performClick()
        press(BUTTON_POSITIVE)
        // Ending the trip removes the bus's tracking entry from the stub.
        waitFor("trip ended") { serverDb().trackingBuses.isEmpty() }
        val db = serverDb()
        assertEquals("completed", db.tripLogs.single().status)
        assertTrue(db.tripLogs.single().endTime != null)
        assertEquals(2, db.routes.single().path.size)
        assertEquals(1.6, db.routes.single().distanceKm, 0.0)
        // The cached path is deleted, not just emptied.
        assertNull(a.getSharedPreferences("gps_cache", Context.MODE_PRIVATE).getString("path_BUS001", null))
        waitFor("idle card") { b.cardIdle.visibility == View.VISIBLE && b.cardLive.visibility == View.GONE }
        // The latest service start is the stop request. Delivering it with start id 2 must make
        // the service stop itself.
        val stop = startedServices().last()
        assertEquals("com.dortefen.kenya.STOP_TRACKING", stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun sosSendsPositionAndNotifiesAdminsAndSchool() {
        activeTrip()
        runService()
        feed(LatLng(-1.3, 36.8))
        b.btnSOS.performClick()
        press(BUTTON_POSITIVE)
        waitFor("alert sent") { dialogText().contains("Alert Sent") }
        val db = serverDb()
        assertEquals(LatLng(-1.3, 36.8), db.sos.single().location)
        // Compared as a set, so notification order and duplicates do not matter.
        assertEquals(setOf("admin" to "admin", "school" to "SCH001"), db.notifications.map { it.role to it.userId }.toSet())
    }

    @Test fun reopenedScreenRejoinsActiveTrip() {
        activeTrip()
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // Recreating releases the old screen's wake lock and takes a new one. Destroying releases
        // the new one too.
        controller.recreate()
        assertFalse("a recreated screen lets its wake lock go", lock.isHeld)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        controller.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Discards earlier starts and clears the local flag, so the reopened screen can learn of
        // the trip only from the server. It must then show the live card, set the flag and start
        // the service again.
        startedServices()
        AppState.isTracking = false
        openDriver()
        waitFor("live card") { b.cardLive.visibility == View.VISIBLE }
        assertTrue(AppState.isTracking)
        assertEquals(LocationTrackingService::class.java.name, startedServices().first().component!!.className)
    }

    @Test fun refreshAndLogoutRefusedWhileTracking() {
        activeTrip()
        b.btnLogout.performClick()
        // Logout is refused while tracking and the screen stays open, yet refresh still works and
        // picks up the added student.
        assertEquals("End the current trip before logging out.", toast())
        assertFalse(a.isFinishing)
        editServer { it.students.add(Student("STU009", "ADM009", "Neema Wambui", "Grade 1", "SCH001", "BUS001")) }
        b.btnRefresh.performClick()
        waitFor("refreshed") { b.tvStudentCount.text.toString() == "3 students on this bus" }
        // With the flag cleared, logout opens the login screen and drops the current user.
        AppState.isTracking = false
        b.btnLogout.performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertNull(AppState.currentUser)
    }
}
