/*
 * Checks the parent screen against the stub: the family, bus and driver details, how each tracking
 * state on the server appears, the parent's own position on the map, and logout. Tracking states
 * are shown on the screen's cards and on the WebView map. Map updates are observed through the
 * last JavaScript the shadow WebView evaluated, and mapReady invokes the page's onMapReady
 * callback on the Android JavaScript interface. track writes a tracking entry on the stub and
 * presses refresh so the screen reads it at once.
 */
package com.dortefen.kenya

import android.Manifest
import android.view.View
import com.dortefen.kenya.databinding.ActivityParentBinding
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.CurrentUser
import com.dortefen.kenya.models.LatLng
import com.dortefen.kenya.models.TrackingEntry
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentTest : AppTest() {
    private lateinit var a: ParentActivity
    private lateinit var b: ActivityParentBinding

    private fun openParent() {
        val db = serverDb()
        val p = db.parents.first { it.id == "PAR001" }
        a = open(ParentActivity::class.java, CurrentUser.ParentUser(p, db.students.first { it.id == "STU001" }, db.schools.first { it.id == "SCH001" }))
        b = binding(a)
        waitFor("bus") { b.tvBusPlate.text.isNotEmpty() }
    }

    /** The map page calls Android.onMapReady() once Leaflet has loaded. */
    private fun mapReady() = shadowOf(b.webMap).getJavascriptInterface("Android").let { it.javaClass.getMethod("onMapReady").invoke(it) }

    /**
     * Null until the screen has evaluated any script.
     */
    private fun js() = shadowOf(b.webMap).lastEvaluatedJavascript

    /**
     * Replaces the whole BUS001 tracking entry, so fields not passed take the entry's defaults.
     */
    private fun track(entry: TrackingEntry) { editServer { it.trackingBuses["BUS001"] = entry }; b.btnRefresh.performClick() }

    /**
     * With no tracking entry, the idle card shows.
     */
    @Test fun showsFamilyBusAndEachTrackingState() {
        openParent()
        assertEquals(listOf("Grace Otieno", "Nairobi Hill Academy", "Amani Otieno", "ADM001", "Grade 4", "KBC123X", "John Kamau", "0733111222"),
            listOf(b.tvParentName, b.tvSchoolName, b.tvStudentName, b.tvAdmission, b.tvGrade, b.tvBusPlate, b.tvDriverName, b.tvDriverPhone).map { it.text.toString() })
        assertEquals(View.VISIBLE, b.cardIdle.visibility)
        mapReady()
        val path = mutableListOf(LatLng(-1.27, 36.81), LatLng(-1.28, 36.82))
        // An active public trip with a two-point path. Idling for one poll interval lets the
        // screen fetch it without a refresh.
        editServer { it.trackingBuses["BUS001"] = TrackingEntry(true, "BUS001", "DRV001", "public", path.last(), path, "2026-12-17T07:00:00.000Z") }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.PARENT_POLL_MS))
        waitFor("live card") { b.cardLive.visibility == View.VISIBLE }
        assertEquals("-1.28000, 36.82000", b.tvLiveCoords.text.toString())
        assertEquals("2 GPS points", b.tvPathPoints.text.toString())
        assertTrue(b.tvLastUpdated.text.startsWith("Updated: "))
        // The position goes first and the path follows as a quoted JSON array.
        assertTrue(js().startsWith("updateBus(-1.28, 36.82, '[{\"lat\":-1.27"))

        // A private trip shows the stale card without the bus's coordinates and clears the bus
        // from the map.
        track(TrackingEntry(true, "BUS001", "DRV001", "private", LatLng(-1.3, 36.9)))
        waitFor("private card") { b.cardStale.visibility == View.VISIBLE }
        assertTrue(b.tvStaleCoords.text.contains("Driver is on a private trip") && !b.tvStaleCoords.text.contains("36.9"))
        assertEquals("clearBus();", js())

        // An inactive entry shows its last coordinates on the stale card and hides the live card.
        track(TrackingEntry(false, "BUS001", "DRV001", "public", LatLng(-1.31, 36.91)))
        waitFor("stale coordinates") { b.tvStaleCoords.text.toString() == "-1.31000, 36.91000" }
        assertEquals(View.GONE, b.cardLive.visibility)
    }

    /**
     * The private trip is known before the map loads, so the map-ready callback evaluates no
     * script at all.
     */
    @Test fun mapLoadedDuringPrivateTripShowsNoBus() {
        editServer { it.trackingBuses["BUS001"] = TrackingEntry(true, "BUS001", "DRV001", "private", LatLng(-1.3, 36.9)) }
        openParent()
        waitFor("private card") { b.cardStale.visibility == View.VISIBLE }
        mapReady()
        assertNull(js())
    }

    @Test fun ownPositionGoesToMapAndLogoutEndsSession() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openParent()
        mapReady()
        // The parent's own location callback is read by reflection and given a fix directly. The
        // map receives that position as updateParent.
        val callback = ParentActivity::class.java.getDeclaredField("parentLocationCallback").apply { isAccessible = true }.get(a) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(fix(-1.25, 36.8))))
        assertEquals("updateParent(-1.25, 36.8);", js())
        b.btnLogout.performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertNull(AppState.currentUser)
        // Logout also removes the saved role from the session preferences.
        assertFalse(app.getSharedPreferences("schoolbus_session", 0).contains("role"))
    }
}
