/*
 * Holds a school's account, billing and referral fields, and works out whether the school counts
 * as active and how many days remain until expiry.
 */
package com.dortefen.kenya.models

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class School(
    val id: String,
    val name: String,
    val email: String = "",
    val password: String,
    val phone: String = "",
    val active: Boolean = false,
    val paybill: String = "",
    val expiryDate: String? = null,
    val paidBuses: Int = 0,
    val addedBuses: Int = 0,
    val paymentVerified: Boolean = false,
    val transactionCode: String? = null,
    val referralCode: String = "",
    val referralCount: Int = 0,
    val referredBy: String? = null,
    val freeMonthEarned: Boolean = false,
    val discountPercent: Int = 0,
    val signupDate: String = "",
    val status: String = if (active) "active" else "inactive"
) {
    /**
     * True when either the flag or the status string says active, so a school passed "active" as
     * its status still counts even with active false.
     */
    val isActive: Boolean get() = active || status == "active"

    // Whole days until the UTC ISO-8601 expiry timestamp; 0 if missing or unparsable
    val daysLeft: Int get() {
        val exp = expiryDate ?: return 0
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            // Integer division rounds toward zero, so 36 hours left gives 1 day, and an expiry
            // already past gives 0 or a negative count.
            val d = fmt.parse(exp) ?: return 0
            ((d.time - System.currentTimeMillis()) / (1000 * 60 * 60 * 24)).toInt()
        } catch (_: Exception) { 0 }
    }
}
