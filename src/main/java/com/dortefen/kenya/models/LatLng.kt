package com.dortefen.kenya.models

/**
 * LatLng — represents a GPS coordinate point (latitude, longitude)
 */
data class LatLng(
    val lat: Double,
    val lng: Double
)
