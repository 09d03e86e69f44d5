package com.dortefen.kenya.models

/** A school bus */
data class Bus(
    val id          : String,
    val plateNumber : String,
    val schoolId    : String,
    val capacity    : Int    = 50,
    val status      : String = "active"
)
