/*
 * Records one SOS alert raised by a driver.
 */
package com.dortefen.kenya.models

/**
 * All properties have defaults, allowing construction with no arguments.
 */
data class SosEvent(
    val id: String = "",
    val driverId: String = "",
    val driverName: String = "",
    val busId: String? = null,
    val busPlate: String = "",
    val schoolId: String? = null,
    val location: LatLng? = null,
    val timestamp: String = "",
    val resolved: Boolean = false
)
