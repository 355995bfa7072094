package com.belvirel.schools.ui

/** One teacher column. */
private data class TeacherColumn(val id: String, val name: String, val photo: String = "")
