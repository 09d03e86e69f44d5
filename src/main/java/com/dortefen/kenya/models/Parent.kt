/*
 * Immutable record of a parent linked to one school by schoolId, holding a student admission value
 * and student ids.
 */
package com.dortefen.kenya.models

import com.google.gson.annotations.SerializedName

data class Parent(
    val id: String,
    val studentAdmission: String,
    val schoolId: String,
    val password: String,
    val name: String,
    val phone: String = "",
    @SerializedName("studentIds") val studentIds: List<String> = emptyList()
)
