/*
 * Prefetches the calendar window only for the current user and school, ignoring failures.
 */
package com.belvirel.schools.data

import java.time.LocalDate

suspend fun SchoolController.prefetchCalendarBody(scope: String, date: LocalDate) {
    try {
        if (scope == userId + ":" + schoolId) calendarWindow(date)
    } catch (_: Exception) {
    }
}
