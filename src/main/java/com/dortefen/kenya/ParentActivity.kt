/*
 * Shows a logged-in parent where their child's assigned bus is by polling the backend and drawing
 * the bus and the parent on a Leaflet map inside a WebView. onCreate fills the static labels from
 * AppState.currentUser, loads the map page, starts the parent's own location updates and then runs
 * refreshData repeatedly. refreshData picks the student's bus, its tracking entry and its driver
 * out of the fetched database, keeps the entry in lastEntry and switches between live, stale and
 * idle cards. Map calls run page functions through evaluateJavascript and are dropped until the
 * page reports ready through the "Android" bridge, which then replays the last bus entry and
 * parent fix. Logout and onDestroy stop both polling and location updates.
 */
package com.dortefen.kenya

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.dortefen.kenya.api.ApiService
import com.dortefen.kenya.databinding.ActivityParentBinding
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.CurrentUser
import com.dortefen.kenya.models.TrackingEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Reads the parent, student and school on every access from AppState, so the screen follows
 * whatever user is current rather than a copy taken at creation.
 */
class ParentActivity : AppCompatActivity() {

    private lateinit var b: ActivityParentBinding
    /**
     * Bound to the main looper, so polling ticks and their view updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Re-fetches the data every 2 seconds while the activity is alive
    private val pollRunnable = object : Runnable {
        // Each run schedules the next one, so the loop continues until removeCallbacks in
        // onDestroy. refreshData returns as soon as its coroutine is launched, so the next tick is
        // scheduled without waiting for the fetch to finish.
        override fun run() {
            refreshData()
            handler.postDelayed(this, AppConfig.PARENT_POLL_MS)
        }
    }

    private lateinit var fusedClient: FusedLocationProviderClient
    /**
     * Kept so the same callback instance can be passed to removeLocationUpdates on logout and
     * destroy.
     */
    private var parentLocationCallback: LocationCallback? = null

    /**
     * Latest tracking entry for the student's bus. updateMapMarker reads its path, and onMapReady
     * replays it once the page has loaded.
     */
    private var lastEntry: TrackingEntry? = null
    /**
     * Set from the JavaScript bridge. Until it is true, every map update returns without doing
     * anything.
     */
    private var mapReady = false
    /**
     * Last parent fix, cached so onMapReady can draw it if the fix arrived before the page was
     * ready.
     */
    private var parentLat: Double? = null
    private var parentLng: Double? = null

    // Safe casts — never force-cast, return null instead
    private val parent  get() = (AppState.currentUser as? CurrentUser.ParentUser)?.parent
    private val student get() = (AppState.currentUser as? CurrentUser.ParentUser)?.student
    private val school  get() = (AppState.currentUser as? CurrentUser.ParentUser)?.school

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityParentBinding.inflate(layoutInflater)
        setContentView(b.root)

        fusedClient = LocationServices.getFusedLocationProviderClient(this)

        // setupMap runs before location updates start, so the bridge is registered before the page
        // can call it. Fixes that arrive early are cached in parentLat and parentLng and replayed
        // later.
        setupInfo()
        setupMap()
        startParentLocationUpdates()

        b.btnLogout.setOnClickListener { logout() }
        b.btnRefresh.setOnClickListener { refreshData() }

        // Fetches once right away. The poll posted next runs again on the following main-loop pass
        // and then keeps repeating at the configured interval.
        refreshData()

        handler.post(pollRunnable)
    }

    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        parentLocationCallback?.let { fusedClient.removeLocationUpdates(it) }
        super.onDestroy()
    }

    private fun setupInfo() {
        // Without a parent user nothing is filled in. A missing school or student falls back to
        // placeholder text or an empty label.
        val p = parent ?: return
        val s = student
        val sc = school
        b.tvParentName.text  = p.name
        b.tvSchoolName.text  = sc?.name ?: "School"
        b.tvStudentName.text = s?.name ?: "Student"
        b.tvAdmission.text   = s?.admissionNumber ?: ""
        b.tvGrade.text       = s?.grade ?: ""
    }

    private fun startParentLocationUpdates() {
        // Only checks the fine location permission and never requests it. Without it the parent
        // marker is never drawn.
        val hasLoc = ActivityCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasLoc) return
        // Asks for a fix about every 5000 ms, accepting updates as often as every 3000 ms, at
        // balanced power accuracy.
        val request = LocationRequest.Builder(5000)
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMinUpdateIntervalMillis(3000)
            .build()
        parentLocationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                parentLat = loc.latitude
                parentLng = loc.longitude
                updateParentOnMap(loc.latitude, loc.longitude)
            }
        }
        // The callback was assigned on the line above, so it is non-null here. Passing mainLooper
        // delivers results on the UI thread.
        fusedClient.requestLocationUpdates(request, parentLocationCallback!!, mainLooper)
    }

    private fun setupMap() {
        b.webMap.settings.javaScriptEnabled = true
        b.webMap.settings.domStorageEnabled = true
        b.webMap.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Exposed to the page as window.Android. Bridge methods run on a WebView thread rather
        // than the main thread, which is why the map helpers wrap evaluateJavascript in
        // runOnUiThread.
        b.webMap.addJavascriptInterface(object {
            @JavascriptInterface
            fun onMapReady() {
                mapReady = true
                // Replays the bus unless the entry is active and in "private" mode. This matches
                // refreshData, which hides the location only in that case.
                lastEntry?.takeUnless { it.active && it.mode == "private" }?.location?.let { updateMapMarker(it.lat, it.lng) }
                parentLat?.let { lat -> parentLng?.let { lng -> updateParentOnMap(lat, lng) } }
            }
        }, "Android")
        b.webMap.webViewClient = object : WebViewClient() {
            // Readiness is signalled by the page's own script calling Android.onMapReady after its
            // functions are defined, not by this callback.
            override fun onPageFinished(view: WebView?, url: String?) {}
        }
        // With a null base URL, the page loads the Leaflet files and OpenStreetMap tiles from the
        // network, and cache mode is set to skip the cache.
        b.webMap.loadDataWithBaseURL(null, buildMapHtml(), "text/html", "UTF-8", null)
    }

    private fun buildMapHtml(): String {
        // Only the starting map centre at zoom 13. Bus and parent positions replace it once they
        // are known.
        val lat = -1.2921
        val lng = 36.8219
        // The page defines updateBus, clearBus, updateParent and clearParent, which the Kotlin
        // side calls. A dashed line joins the two markers whenever both exist. updateBus recentres
        // the map and raises any zoom below 14 to 15, so the first bus fix moves the view from
        // zoom 13 to 15, while zoom 17 stays at 17.
        return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no"/>
<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css"/>
<script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
<style>
* { margin:0; padding:0; box-sizing:border-box; }
html, body, #map { width:100%; height:100%; }
</style>
</head>
<body>
<div id="map"></div>
<script>
var map = L.map('map').setView([$lat, $lng], 13);
L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png', {
  attribution: '© OpenStreetMap',
  maxZoom: 19
}).addTo(map);

// ── Bus marker ──────────────────────────────────────────────────────────────
var busIcon = L.divIcon({
  html: '<div style="background:#1e3a8a;width:36px;height:36px;border-radius:50%;display:flex;align-items:center;justify-content:center;border:3px solid #fbbf24;box-shadow:0 2px 8px rgba(0,0,0,0.3)"><span style="font-size:18px;">🚌</span></div>',
  iconSize: [36, 36], iconAnchor: [18, 18], popupAnchor: [0, -20], className: ''
});

// ── Parent marker ───────────────────────────────────────────────────────────
var parentIcon = L.divIcon({
  html: '<div style="background:#fff;width:30px;height:30px;border-radius:50%;display:flex;align-items:center;justify-content:center;border:3px solid #2563eb;box-shadow:0 2px 6px rgba(0,0,0,0.2)"><span style="font-size:14px;">👤</span></div>',
  iconSize: [30, 30], iconAnchor: [15, 15], popupAnchor: [0, -18], className: ''
});

var marker       = null;
var parentMarker = null;
var polyline     = L.polyline([], {color:'#1e3a8a', weight:3, opacity:0.7}).addTo(map);

// Light grey dashed line connecting parent and bus
var parentBusLine = L.polyline([], {
  color: '#9ca3af',
  weight: 2,
  opacity: 0.55,
  dashArray: '8, 8'
}).addTo(map);

// ── Bus update ──────────────────────────────────────────────────────────────
function updateBus(lat, lng, pathJson) {
  var latlng = [lat, lng];
  if (!marker) {
    marker = L.marker(latlng, {icon: busIcon}).addTo(map).bindPopup('Bus is here');
  } else {
    marker.setLatLng(latlng);
  }
  map.setView(latlng, map.getZoom() < 14 ? 15 : map.getZoom());
  try {
    var path = JSON.parse(pathJson);
    var coords = path.map(function(p){ return [p.lat, p.lng]; });
    polyline.setLatLngs(coords);
  } catch(e){}
  // Update dashed line if parent location is also known
  if (parentMarker) {
    parentBusLine.setLatLngs([parentMarker.getLatLng(), latlng]);
  }
}

function clearBus() {
  if (marker) { map.removeLayer(marker); marker = null; }
  polyline.setLatLngs([]);
  parentBusLine.setLatLngs([]);
}

// ── Parent update ───────────────────────────────────────────────────────────
function updateParent(lat, lng) {
  var latlng = [lat, lng];
  if (!parentMarker) {
    parentMarker = L.marker(latlng, {icon: parentIcon}).addTo(map).bindPopup('Your location');
  } else {
    parentMarker.setLatLng(latlng);
  }
  // Update dashed line if bus is also on the map
  if (marker) {
    parentBusLine.setLatLngs([latlng, marker.getLatLng()]);
  }
}

function clearParent() {
  if (parentMarker) { map.removeLayer(parentMarker); parentMarker = null; }
  parentBusLine.setLatLngs([]);
}

if (typeof Android !== 'undefined') Android.onMapReady();
</script>
</body>
</html>
        """.trimIndent()
    }

    private fun updateMapMarker(lat: Double, lng: Double) {
        if (!mapReady) return
        // The path comes from lastEntry, so the drawn route belongs to the same entry that
        // supplied the coordinates.
        val path = lastEntry?.path ?: emptyList()
        val pathJson = ApiService.gson.toJson(path)
        // The JSON is embedded as a single-quoted JS string, so single quotes are escaped, and
        // updateBus parses the string back into the route polyline.
        val js = "updateBus($lat, $lng, '${pathJson.replace("'", "\\'")}');"
        runOnUiThread { b.webMap.evaluateJavascript(js, null) }
    }

    private fun clearMapMarker() {
        if (!mapReady) return
        // Removes the bus marker, its route and the dashed link, but keeps the parent marker.
        runOnUiThread { b.webMap.evaluateJavascript("clearBus();", null) }
    }

    private fun updateParentOnMap(lat: Double, lng: Double) {
        if (!mapReady) return
        runOnUiThread { b.webMap.evaluateJavascript("updateParent($lat, $lng);", null) }
    }

    private fun refreshData() {
        val stu = student ?: return
        lifecycleScope.launch {
            // If the fetch returns null, the last cached database is reused. If there is no cache
            // either, the screen keeps its current state.
            val freshDb = ApiService.fetchDatabase()
                ?: AppState.db
                ?: return@launch
            AppState.db = freshDb
            val bus = freshDb.buses.find { it.id == stu.busId }
            // Tracking entries are keyed by bus id. With no assigned bus, the entry and driver
            // stay null and the idle card is shown.
            val entry = bus?.let { freshDb.trackingBuses[it.id] }
            val driver = bus?.let { assignedBus -> freshDb.drivers.find { it.busId == assignedBus.id } }
            // Stored before the UI block runs, so updateMapMarker inside it draws this entry's
            // path.
            lastEntry = entry
            runOnUiThread {
                b.tvBusPlate.text    = bus?.plateNumber ?: "No bus assigned"
                b.tvDriverName.text  = driver?.name ?: "—"
                b.tvDriverPhone.text = driver?.phone ?: ""

                // Example: an entry with active=true and a location is live, active=false with a
                // location is stale, and a null entry or a missing location falls through to idle.
                val isLive  = entry != null && entry.active && entry.location != null
                val isStale = entry != null && entry.location != null && !entry.active

                // Private mode — driver is actively on a private trip
                // Hide location completely — parent must not see coordinates or map marker
                if (isLive && entry?.mode == "private") {
                    b.cardLive.visibility  = View.GONE
                    b.cardIdle.visibility  = View.GONE
                    // Reuses the stale card to show the private-trip notice, and clearMapMarker
                    // removes any bus already drawn.
                    b.cardStale.visibility = View.VISIBLE
                    b.tvStaleCoords.text   = "🔒 Driver is on a private trip\nLocation is not shared with parents"
                    clearMapMarker()
                    return@runOnUiThread
                }

                when {
                    isLive -> {
                        b.cardLive.visibility  = View.VISIBLE
                        b.cardIdle.visibility  = View.GONE
                        b.cardStale.visibility = View.GONE
                        // isLive guarantees that both the entry and its location are non-null
                        // here.
                        val loc = entry!!.location!!
                        // Five decimals, so a latitude of -1.2921 is shown as "-1.29210".
                        b.tvLiveCoords.text    = "%.5f, %.5f".format(loc.lat, loc.lng)
                        b.tvTripMode.text      = "School Run"
                        b.tvPathPoints.text    = "${entry.path.size} GPS points"
                        b.tvLastUpdated.text   = "Updated: ${timeNow()}"
                        // Runs on every poll, so the map recentres on the bus each time a live
                        // update arrives.
                        entry.location?.let { updateMapMarker(it.lat, it.lng) }
                    }
                    isStale -> {
                        b.cardLive.visibility  = View.GONE
                        b.cardIdle.visibility  = View.GONE
                        b.cardStale.visibility = View.VISIBLE
                        val loc = entry!!.location!!
                        b.tvStaleCoords.text   = "%.5f, %.5f".format(loc.lat, loc.lng)
                        entry.location?.let { updateMapMarker(it.lat, it.lng) }
                    }
                    else -> {
                        b.cardLive.visibility  = View.GONE
                        b.cardIdle.visibility  = View.VISIBLE
                        b.cardStale.visibility = View.GONE
                        // An idle state also removes any bus left on the map from an earlier poll.
                        clearMapMarker()
                    }
                }

            }
        }
    }

    private fun timeNow(): String =
        SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())

    private fun logout() {
        // Stops location updates, clears the in-memory user and the stored session, then finish()
        // leads to onDestroy, which stops the poll loop.
        parentLocationCallback?.let { fusedClient.removeLocationUpdates(it) }
        AppState.currentUser = null
        LoginActivity.clearSession(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
