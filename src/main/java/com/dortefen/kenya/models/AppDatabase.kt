package com.dortefen.kenya.models

/**
 * Every field defaults to empty or null, so any subset of fields still constructs. The collections
 * are mutable, so the screens add, set and remove entries before pushing the database back.
 */
data class AppDatabase(
    val admins: MutableList<Admin> = mutableListOf(),
    val schools: MutableList<School> = mutableListOf(),
    val buses: MutableList<Bus> = mutableListOf(),
    val drivers: MutableList<Driver> = mutableListOf(),
    val students: MutableList<Student> = mutableListOf(),
    val parents: MutableList<Parent> = mutableListOf(),
    val payments: MutableList<Payment> = mutableListOf(),
    val paymentRequests: MutableList<PaymentRequest> = mutableListOf(),
    val tripLogs: MutableList<TripLog> = mutableListOf(),
    val routes: MutableList<Route> = mutableListOf(),
    val announcements: MutableList<Announcement> = mutableListOf(),
    val trackingBuses: MutableMap<String, TrackingEntry> = mutableMapOf(),
    val tracking: TrackingEntry? = null,
    val sos: MutableList<SosEvent> = mutableListOf(),
    val notifications: MutableList<AppNotification> = mutableListOf()
)
