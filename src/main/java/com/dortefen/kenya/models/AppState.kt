package com.dortefen.kenya.models

/**
 * AppState — Singleton that holds all global in-memory state.
 *
 * Kotlin `object` = Java singleton (one instance for the whole app).
 *
 * Fields marked `@Volatile` always show the latest written value to every thread.
 */
object AppState {

    // ── User & Auth ─────────────────────────────────────────────────────────
    @Volatile var currentUser: CurrentUser? = null

    /** Last copy of the database fetched from the sync server */
    @Volatile var db: AppDatabase? = null

    // ── Driver Tracking ──────────────────────────────────────────────────────
    @Volatile var isTracking   = false
    // Callback invoked with each new GPS position
    var onLocationUpdate: ((lat: Double, lng: Double) -> Unit)? = null
    /**
     * Both ids start empty and are plain strings; nothing here ties them to a Bus or Driver
     * record.
     */
    @Volatile var busId        = ""
    @Volatile var driverId     = ""
    /**
     * Starts as "public"; any other mode string is accepted, since the field is an unchecked
     * String.
     */
    @Volatile var tripMode     = "public"

    // Current GPS position
    @Volatile var currentLat = -1.2921     // default: Nairobi
    @Volatile var currentLng = 36.8219

    // GPS trail (list of coordinates)
    val path: MutableList<LatLng> = mutableListOf()

    // Set of student IDs already boarded in current trip
    val boardedStudents: MutableSet<String> = mutableSetOf()
}
