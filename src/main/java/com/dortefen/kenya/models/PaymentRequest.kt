package com.dortefen.kenya.models

/**
 * Only mpesaCode or transactionCode may be set; displayCode prefers mpesaCode, else a dash, and
 * null months count as one.
 */
data class PaymentRequest(
    val id: String,
    val schoolId: String,
    val schoolName: String = "",
    val amount: Int = 0,
    val mpesaCode: String? = null,
    val transactionCode: String? = null,
    val months: Int? = null,
    val date: String = "",
    val submittedAt: String? = null,
    val status: String = "pending",
    val paymentMethod: String = "mpesa"
) {
    /** Normalised transaction code regardless of which field was set */
    val displayCode: String get() = mpesaCode ?: transactionCode ?: "—"
    /** Number of months paid */
    val displayMonths: Int get() = months ?: 1
}
