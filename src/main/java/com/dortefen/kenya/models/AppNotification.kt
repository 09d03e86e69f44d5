/*
 * Holds one notification as plain immutable data; every field has a default, allowing no-argument
 * construction.
 */
package com.dortefen.kenya.models

/**
 * Only userId may be null; read starts false.
 */
data class AppNotification(
    val id: String = "",
    val role: String = "",
    val userId: String? = null,
    val type: String = "",
    val title: String = "",
    val message: String = "",
    val read: Boolean = false,
    val timestamp: String = ""
)
