package com.dortefen.kenya.models

/** A driver assigned to one bus */
data class Driver(
    val id       : String,
    val name     : String,
    val phone    : String = "",
    val busId    : String,
    val schoolId : String,
    val password : String,
    val email    : String = ""
)
