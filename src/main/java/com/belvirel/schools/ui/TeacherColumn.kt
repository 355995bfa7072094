package com.belvirel.schools.ui

/** One teacher column. */
internal data class TeacherColumn(val id: String, val name: String, val photo: String = "")
