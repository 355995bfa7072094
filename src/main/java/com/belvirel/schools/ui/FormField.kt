package com.belvirel.schools.ui

/** One field of a form; [choices] and [date] change how it is entered. */
data class FormField(
    val key: String,
    val label: String,
    val initial: String = "",
    val required: Boolean = true,
    val choices: List<Pair<String, String>> = emptyList(),
    val multiline: Boolean = false,
    val date: Boolean = false,
)
