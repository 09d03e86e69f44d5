package com.dortefen.kenya.models

/**
 * CurrentUser — sealed class that holds whichever user is logged in.
 *
 * Kotlin's `sealed class` = a Java class that can only have specific subclasses.
 *
 * Usage:
 *   when (currentUser) {
 *     is CurrentUser.DriverUser  -> ...
 *     is CurrentUser.ParentUser  -> ...
 *     is CurrentUser.SchoolUser  -> ...
 *     is CurrentUser.AdminUser   -> ...
 *     null                        -> not logged in
 *   }
 */
sealed class CurrentUser {
    /**
     * A driver always comes with its bus, so the bus needs no null check.
     */
    data class DriverUser(val driver: Driver, val bus: Bus) : CurrentUser()
    /**
     * A parent may have no linked student or school; both can be null.
     */
    data class ParentUser(val parent: Parent, val student: Student?, val school: School?) : CurrentUser()
    data class SchoolUser(val school: School) : CurrentUser()
    data class AdminUser(val id: String, val name: String) : CurrentUser()
}
