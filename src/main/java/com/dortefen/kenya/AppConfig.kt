package com.dortefen.kenya

/**
 * Computed getters rebuild each URL from API_BASE on every read, so changing that one value moves
 * every endpoint. API_BASE is https://REPLIT_DOMAIN unless the system property "kenya.api.base"
 * names another base URL (the sync server replacement in stubs/, for instance).
 */
object AppConfig {
    const val REPLIT_DOMAIN    = "transit-app.example"
    const val VERSION_CODE     = 13
    const val MPESA_TILL       = "0000000"

    val API_BASE: String get() = System.getProperty("kenya.api.base") ?: "https://$REPLIT_DOMAIN"
    // The admin fallback password is a setting of the device (system property "kenya.admin.password"); unset, it admits no one
    val ADMIN_PASSWORD: String? get() = System.getProperty("kenya.admin.password")
    val SYNC_URL: String get() = "$API_BASE/api/sync/main"
    val OTP_URL:  String get() = "$API_BASE/api/send-otp"

    const val SPEED_LIMIT_KMH  = 80f
    const val GPS_INTERVAL_MS  = 2_000L
    const val PARENT_POLL_MS   = 2_000L

    // Sessions never expire
    const val SESSION_TIMEOUT_MS = Long.MAX_VALUE

    const val PRICE_PER_BUS = 2000

    val VERSION_URL: String get() = "$API_BASE/api/app/version"

    val TRACKING_PATCH_URL: String get() = "$API_BASE/api/tracking/patch"
}
