/*
 * Immutable payment record for one school, with status defaulting to pending, method to mpesa and
 * buses to one.
 */
package com.dortefen.kenya.models

data class Payment(
    val id: String,
    val schoolId: String,
    val amount: Int,
    val date: String = "",
    val status: String = "pending",
    val paymentMethod: String = "mpesa",
    val transactionCode: String = "",
    val buses: Int = 1
)
