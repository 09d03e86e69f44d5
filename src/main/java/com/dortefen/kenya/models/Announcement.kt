/*
 * Announcement record whose optional fields are smoothed into non-null display values by computed
 * properties.
 */
package com.dortefen.kenya.models

data class Announcement(
    val id: String,
    val title: String? = null,
    val message: String? = null,
    val schoolId: String = "all",
    val targetRole: String = "all",
    val date: String = "",
    val author: String = "",
    val fromName: String? = null,
    val fromRole: String? = null,
    val toScope: String? = null,
    val timestamp: String? = null,
    val type: String? = null
) {
    /**
     * Uses the title, falls back to the sender name, and otherwise uses fixed text.
     */
    val displayTitle get() = title ?: fromName ?: "Announcement"
    val displayMessage get() = message ?: ""
    /**
     * A blank date falls back to the timestamp or to an empty string, and only the first ten
     * characters are kept.
     */
    val displayDate get() = (date.ifBlank { timestamp ?: "" }).take(10)
}
