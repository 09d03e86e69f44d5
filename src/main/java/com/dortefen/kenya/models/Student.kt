/*
 * Describes one student and the school and bus they are assigned to.
 */
package com.dortefen.kenya.models

data class Student(
    val id: String,
    val admissionNumber: String,
    val name: String,
    val grade: String = "",
    val schoolId: String,
    val busId: String,
    val parentPhone: String = ""
)
