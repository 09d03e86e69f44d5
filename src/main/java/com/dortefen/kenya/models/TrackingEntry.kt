/*
 * Tracking state of one bus: location, a path of points and boarded students.
 */
package com.dortefen.kenya.models

/**
 * mode defaults to "public"; both lists are mutable.
 */
data class TrackingEntry(
    val active: Boolean = false,
    val busId: String = "",
    val driverId: String = "",
    val mode: String = "public",
    val location: LatLng? = null,
    val path: MutableList<LatLng> = mutableListOf(),
    val timestamp: String = "",
    val boardedStudents: MutableList<String> = mutableListOf()
)
