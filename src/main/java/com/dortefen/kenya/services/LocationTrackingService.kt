/*
 * Tracks a trip's GPS fixes while running in the foreground. onStartCommand records the bus, posts
 * the ongoing notification and registers this service as the GPS listener on the main looper.
 * onLocationChanged then updates AppState, caches the whole path under "path_" plus the bus id,
 * and queues an upload. The stop action and onDestroy unregister the listener. Bound clients get
 * the service instance itself through LocalBinder.
 */
package com.dortefen.kenya.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.dortefen.kenya.AppConfig
import com.dortefen.kenya.DriverActivity
import com.dortefen.kenya.R
import com.dortefen.kenya.api.ApiService
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.LatLng
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground service that follows the driver's GPS for as long as a trip lasts. Each fix goes to
 * AppState (and the driver's screen through AppState.onLocationUpdate), to the "gps_cache" prefs
 * and, through ApiService, to the bus's tracking entry on the server.
 */
class LocationTrackingService : Service(), LocationListener {

    inner class LocalBinder : Binder() {
        fun getService(): LocationTrackingService = this@LocationTrackingService
    }

    private val binder = LocalBinder()
    /**
     * A single thread, so uploads reach the server in fix order and one at a time. patchTracking
     * can block for its 10 s connect and 15 s read timeouts, and later fixes wait in the queue
     * meanwhile.
     */
    private val uploads: ExecutorService = Executors.newSingleThreadExecutor()
    private var locationManager: LocationManager? = null
    /**
     * Empty until the first start. Each fix reads it, so a later start with another busId changes
     * where the following fixes are cached and sent.
     */
    private var busId = ""

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopUpdates()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // A START_STICKY restart delivers a null intent, so both values then fall back to
        // AppState.
        busId = intent?.getStringExtra("busId") ?: AppState.busId
        val mode = intent?.getStringExtra("mode") ?: AppState.tripMode
        startForeground(NOTIFICATION_ID, buildNotification(mode))
        startUpdates()
        return START_STICKY
    }

    override fun onDestroy() {
        stopUpdates()
        uploads.shutdown()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        val point = LatLng(location.latitude, location.longitude)
        AppState.currentLat = point.lat
        AppState.currentLng = point.lng
        AppState.path.add(point)
        AppState.onLocationUpdate?.invoke(point.lat, point.lng)
        // toList copies the path, so the upload thread and the JSON written to prefs keep this
        // snapshot while the main thread goes on adding fixes.
        val path = AppState.path.toList()
        getSharedPreferences("gps_cache", Context.MODE_PRIVATE).edit()
            .putString("path_$busId", ApiService.gson.toJson(path)).apply()
        // Captured per fix, so an upload already queued keeps the bus it was recorded for.
        val bus = busId
        uploads.execute { ApiService.patchTracking(bus, point, path, DriverActivity.isoNow()) }
    }

    private fun startUpdates() {
        // Without this check, repeated start commands would register a second listener.
        if (locationManager != null) return
        val lm = getSystemService(LocationManager::class.java) ?: return
        try {
            // A minimum distance of 0 delivers fixes even while the bus stands still. The main
            // looper makes AppState changes and onLocationUpdate run on the UI thread.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppConfig.GPS_INTERVAL_MS, 0f, this, Looper.getMainLooper())
            locationManager = lm
        } catch (_: SecurityException) {
            stopSelf()
        }
    }

    private fun stopUpdates() {
        locationManager?.removeUpdates(this)
        locationManager = null
    }

    private fun buildNotification(mode: String): android.app.Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Trip tracking", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (mode == "public") "School Run in progress" else "Private Trip in progress")
            .setContentText("Sharing the bus's GPS position")
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "com.dortefen.kenya.STOP_TRACKING"
        private const val CHANNEL_ID = "trip_tracking"
        private const val NOTIFICATION_ID = 1001
    }
}
