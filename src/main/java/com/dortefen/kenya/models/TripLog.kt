/*
 * Defines an immutable record of one trip by a driver and bus.
 */
package com.dortefen.kenya.models

/**
 * Unless given, endTime is null, status is "active" and mode is "public".
 */
data class TripLog(
    val id: String,
    val driverId: String,
    val driverName: String,
    val busId: String,
    val busPlate: String,
    val schoolId: String,
    val startTime: String,
    val endTime: String? = null,
    val status: String = "active",
    val mode: String = "public"
)
