/*
 * Admin account record; every field has a default, so Admin() needs no arguments.
 */
package com.dortefen.kenya.models

data class Admin(
    val id: String = "admin",
    val password: String = "admin123",
    val name: String = "System Admin"
)
