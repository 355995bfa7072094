package com.belvirel.schools.ui

import org.json.JSONObject

/** An event with its [start] and [end], placed in [lane] out of [lanes]. */
internal data class SchoolLane(
    val event: JSONObject,
    val start: Int,
    val end: Int,
    val lane: Int = 0,
    val lanes: Int = 1,
)
