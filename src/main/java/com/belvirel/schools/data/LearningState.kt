/*
 * Holds UI state for calendar, attendance and message views as Compose snapshot state, so
 * composables that read a property recompose when it is assigned. Lists and records are held as
 * JSONObject values, and the selections are kept as plain strings.
 */
package com.belvirel.schools.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

internal class LearningState {
    var scope by mutableStateOf("")
    var day by mutableStateOf("")
    var year by mutableStateOf(2026)
    var studentId by mutableStateOf("")
    var calendarView by mutableStateOf("week")
    var teacherId by mutableStateOf("")
    var teachers by mutableStateOf<List<JSONObject>>(emptyList())
    var groupId by mutableStateOf("")
    var calendarLoading by mutableStateOf(false)
    var overview by mutableStateOf<JSONObject?>(null)
    var attendanceStudentId by mutableStateOf("")
    var attendanceMonth by mutableStateOf("")
    var attendanceGroup by mutableStateOf("")

    var events by mutableStateOf<List<JSONObject>>(emptyList())
    var event by mutableStateOf<JSONObject?>(null)
    var messages by mutableStateOf<List<JSONObject>>(emptyList())
    var message by mutableStateOf<JSONObject?>(null)
    var query by mutableStateOf("")
    var messageOffset by mutableStateOf(0)
    var messageTotal by mutableStateOf(0)
    var threadStudentId by mutableStateOf("")
    var summary by mutableStateOf<JSONObject?>(null)

    /**
     * Resets every property except year to its initial value; year keeps whatever was last
     * assigned.
     */
    fun clear() { calendarLoading = false; overview = null; attendanceStudentId = ""; attendanceMonth = ""; attendanceGroup = ""; calendarView = "week"; teacherId = ""; teachers = emptyList(); scope = ""; day = ""; studentId = ""; groupId = ""; events = emptyList(); event = null; messages = emptyList(); message = null; query = ""; messageOffset = 0; messageTotal = 0; threadStudentId = ""; summary = null }
}
