/*
 * Sync result: a found flag, optional database and its update time.
 */
package com.dortefen.kenya.models

data class SyncResponse(
    val found: Boolean,
    val db: AppDatabase?,
    val updatedAt: String?
)
