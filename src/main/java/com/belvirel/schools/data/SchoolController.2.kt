package com.belvirel.schools.data

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    private val learning = LearningState()
    private var api: SchoolApi? = null
    private val calendarCache = linkedMapOf<String, CalendarWindow>()
    private val calendarRequests = linkedMapOf<String, Deferred<List<JSONObject>>>()

    private suspend fun calendarWindow(centre: LocalDate, force: Boolean = false): List<JSONObject> {
        val key = calendarKey(centre)
        // Capture the account and prefix before suspending, so a switch during the load cannot
        // redirect or mislabel the result.
        val mine = "$userId:$schoolId"
        val endpoint = prefix
        calendarCache[key]?.takeIf { !force && SystemClock.elapsedRealtime() - it.at < 30_000 }?.let { return it.events }
        // Callers asking for the same key while a load is running share that one request.
        calendarRequests[key]?.let { return it.await() }
        // Start from the Monday on or before the first of the month, so the window begins on a
        // week boundary.
        val placed = centre.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val query = buildList {
            add("from=$placed")
            // The window covers 42 days counted from that Monday, which is six full weeks of seven
            // days.
            add("to=${placed.plusDays(41)}")
            if (learning.studentId.isNotBlank()) add("student_id=${learning.studentId}")
            if (learning.groupId.isNotBlank()) add("group_id=${learning.groupId}")
            if (learning.teacherId.isNotBlank() && hasCalendarScheduling) add("teacher_id=${learning.teacherId}")
        }.joinToString("&")
        val request = viewModelScope.async {
            val loaded = items(getApi().request("${endpoint}calendar?$query"))
            // Only cache when the user and school are still the ones the request was made for.
            if (mine == "$userId:$schoolId") {
                calendarCache[key] = CalendarWindow(SystemClock.elapsedRealtime(), loaded)
                // linkedMapOf keeps insertion order, so this drops the oldest-inserted windows
                // until nine remain.
                while (calendarCache.size > 9) calendarCache.remove(calendarCache.keys.first())
            }
            loaded
        }
        calendarRequests[key] = request
        // The entry is removed only once this request has finished and is still the registered
        // one; a cancelled wait leaves it in place.
        return try { request.await() } finally { if (request.isCompleted && calendarRequests[key] === request) calendarRequests.remove(key) }
    }

    private fun prefetchCalendar() {
        val selected = runCatching { LocalDate.parse(learning.day) }.getOrNull() ?: return
        val mine = "$userId:$schoolId"
        listOf(selected.withDayOfMonth(1).minusMonths(1), selected.withDayOfMonth(1).plusMonths(1)).forEach { month ->
            viewModelScope.launch { if (mine == "$userId:$schoolId") runCatching { calendarWindow(month) } }
        }
    }
}
