package com.belvirel.schools.data

suspend fun SchoolController.markLearningAttendanceBody(
    eventId: String?,
    student: String,
    date: String,
    status: String,
    reason: String,
    revision: Int,
    onSuccess: () -> Unit
) {
    // Marks tied to an event post under that calendar event; otherwise they go to general
    // attendance records.
    val path = eventId?.let { "calendar/$it/attendance" } ?: "attendance-records"
    api.request(
        prefix + path,
        "POST",
        json(
            "student_id" to student,
            "day" to date,
            "status" to status,
            "reason" to reason,
            "revision" to revision
        )
    )
    // Reload the view that was written to: the attendance page (a day or one of its classes) or the event.
    if (eventId == null || page == Page.ATTENDANCE) loadLearningAttendance() else loadEvent()
    message = "Asistencia guardada"
    onSuccess()
}
