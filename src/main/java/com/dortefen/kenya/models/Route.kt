/*
 * Holds one bus trip for a school: its bus, driver, start and end times, the traced path and its
 * distance.
 */
package com.dortefen.kenya.models

data class Route(
    val id: String,
    val busId: String,
    val busPlate: String = "",
    val driverId: String,
    val driverName: String = "",
    val schoolId: String,
    val startTime: String,
    val endTime: String,
    val path: List<LatLng> = emptyList(),
    val distanceKm: Double = 0.0,
    val date: String = "",
)
