package com.dortefen.kenya.api

import com.dortefen.kenya.AppConfig
import com.dortefen.kenya.models.AppDatabase
import com.dortefen.kenya.models.LatLng
import com.dortefen.kenya.models.SyncResponse
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's one way to the sync server: the whole database at AppConfig.SYNC_URL, and a bus's
 * live position at AppConfig.TRACKING_PATCH_URL. Every call does its network work off the main
 * thread and answers null or false when the server can't be reached.
 */
object ApiService {

    val gson = Gson()

    /** The database that SYNC_URL holds, or null when the server is down or holds none. */
    suspend fun fetchDatabase(): AppDatabase? = withContext(Dispatchers.IO) {
        try {
            gson.fromJson(request("GET", AppConfig.SYNC_URL, null), SyncResponse::class.java)
                ?.takeIf { it.found }?.db
        } catch (_: Exception) { null }
    }

    /** Writes the whole database back to SYNC_URL; true once the server took it. */
    suspend fun pushDatabase(db: AppDatabase): Boolean = withContext(Dispatchers.IO) {
        send(AppConfig.SYNC_URL, gson.toJson(db))
    }

    /**
     * Merges a bus's latest position and path into its tracking entry on the server. It blocks,
     * so callers run it on a background thread.
     */
    fun patchTracking(busId: String, location: LatLng, path: List<LatLng>, timestamp: String): Boolean =
        send(AppConfig.TRACKING_PATCH_URL, gson.toJson(mapOf(
            "busId" to busId, "location" to location, "path" to path, "timestamp" to timestamp)))

    private fun send(url: String, json: String): Boolean =
        try { request("POST", url, json); true } catch (_: Exception) { false }

    private fun request(method: String, url: String, body: String?): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode} from $url")
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
