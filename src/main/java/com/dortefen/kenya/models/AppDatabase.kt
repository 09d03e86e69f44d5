package com.dortefen.kenya.models

/**
 * Every field defaults to empty or null, so any subset of fields still constructs. The defaults
 * are mutable collections, but the fields expose them only as read-only List and Map.
 */
data class AppDatabase(
    val admins: List<Admin> = mutableListOf(),
    val schools: List<School> = mutableListOf(),
    val buses: List<Bus> = mutableListOf(),
    val drivers: List<Driver> = mutableListOf(),
    val students: List<Student> = mutableListOf(),
    val parents: List<Parent> = mutableListOf(),
    val payments: List<Payment> = mutableListOf(),
    val paymentRequests: List<PaymentRequest> = mutableListOf(),
    val tripLogs: List<TripLog> = mutableListOf(),
    val routes: List<Route> = mutableListOf(),
    val announcements: List<Announcement> = mutableListOf(),
    val trackingBuses: Map<String, TrackingEntry> = mutableMapOf(),
    val tracking: TrackingEntry? = null,
    val sos: List<SosEvent> = mutableListOf(),
    val notifications: List<AppNotification> = mutableListOf()
)
