package com.belvirel.schools.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

// View model that handles communication replies, punctuality, learning attendance and calendar windows.
// Members declared in other parts that this part uses:
//   private var punctuality: List<JSONObject>
//   private var pickupPeople: List<JSONObject>
//   var punctualityFrom: String
//   var punctualityTo: String
//   val students: List<JSONObject>
//   var error: String?
//   var message: String?
//   val isLearner: Boolean
//   val hasAttendanceOverview: Boolean
//   val isStaff: Boolean
//   val prefix: String
//   val today: String
//   private fun perform(write: Boolean, block: suspend () -> Unit)
//   private fun canNavigate(): Boolean
//   fun refresh()
//   private suspend fun learningRoster()
//   internal suspend fun loadCommunication()
class SchoolController(
    application: Application,
) : AndroidViewModel(application) {
    var api: SchoolApi
        private set
    val learning = LearningState()

    fun replyCommunication(body: String, replyId: String, onSuccess: () -> Unit) = perform(write = true) {
        // With no open message, nothing is sent.
        val communication = learning.message ?: return@perform
        try {
            api.request(
                "${prefix}communications/${communication.string("id")}/replies",
                "POST",
                json("id" to replyId, "student_id" to learning.threadStudentId, "body" to body),
            )
            loadCommunication()
            message = "Respuesta enviada"
            onSuccess()
        } catch (error: ApiFailure) {
            // Only a 403 is absorbed: the thread is reloaded so the view matches the server, and
            // the failure is shown as an error. Any other failure goes on to perform.
            if (error.status != 403) throw error
            loadCommunication()
            this.error = error.message
        }
    }

    private suspend fun loadPunctuality() {
        // With today as YYYY-MM-DD, take(8) keeps "YYYY-MM-", so a blank start becomes the first
        // of the current month.
        if (punctualityFrom.isBlank()) punctualityFrom = today.take(8) + "01"
        if (punctualityTo.isBlank()) punctualityTo = today
        punctuality = api.request("${prefix}punctuality?from=$punctualityFrom&to=$punctualityTo").items()
        pickupPeople = api.request("${prefix}pickup-people?from=$punctualityFrom&to=$punctualityTo").items()
    }

    fun punctualityPeriod(from: String, to: String) {
        if (!canNavigate()) return
        punctualityFrom = from
        punctualityTo = to
        refresh()
    }

    internal suspend fun loadLearningAttendance() {
        learningRoster()
        // A selected student who is no longer in the roster is cleared, so the defaults below can
        // pick again. The roster must be loaded first.
        if (learning.attendanceStudentId.isNotBlank() && students.none { it.string("id") == learning.attendanceStudentId }) learning.attendanceStudentId = ""
        // Learners, and users without the overview, default to the first student. An empty roster
        // leaves the id blank and the summary null.
        if (isLearner && learning.attendanceStudentId.isBlank()) learning.attendanceStudentId = students.firstOrNull()?.string("id").orEmpty()
        if (!hasAttendanceOverview && learning.attendanceStudentId.isBlank()) learning.attendanceStudentId = students.firstOrNull()?.string("id").orEmpty()
        // Staff with the overview and no student selected see the group overview instead of one
        // summary.
        if (hasAttendanceOverview && isStaff && learning.attendanceStudentId.isBlank()) {
            val parameters = buildList {
                add("year=${learning.year}")
                if (learning.attendanceMonth.isNotBlank()) add("month=${learning.attendanceMonth}")
                if (learning.attendanceGroup.isNotBlank()) add("group_id=${learning.attendanceGroup}")
            }.joinToString("&")
            learning.overview = api.request("${prefix}attendance-overview?$parameters") as JSONObject
            learning.summary = null
        } else {
            learning.overview = null
            if (learning.attendanceStudentId.isBlank()) learning.summary = null
            else learning.summary = api.request(
                "${prefix}attendance-summary?student_id=${learning.attendanceStudentId}&year=${learning.year}",
            ) as JSONObject
        }
    }

    fun attendancePeriod(month: String, group: String) {
        if (!canNavigate()) return
        learning.attendanceMonth = month
        learning.attendanceGroup = group
        // Clearing the student sends staff back to the overview for the new month and group.
        learning.attendanceStudentId = ""
        learning.overview = null
        refresh()
    }

    fun markLearningAttendance(
        student: String,
        date: String,
        status: String,
        reason: String,
        revision: Int,
        eventId: String?,
        onSuccess: () -> Unit,
    ) = perform(write = true) {
        if (!canNavigate()) return@perform
        try {
            api.request(
                "${prefix}attendance/mark",
                "POST",
                json(
                    "id" to eventId,
                    "student_id" to student,
                    "date" to date,
                    "status" to status,
                    "reason" to reason,
                    "expected_revision" to revision,
                ),
            )
            // Cleared first, so a reload that throws leaves no stale overview.
            learning.overview = null
            loadLearningAttendance()
            message = "Asistencia registrada"
            onSuccess()
        } catch (error: ApiFailure) {
            // 401 and 403 reload attendance and show the message. Other failures are rethrown.
            if (error.status !in listOf(401, 403)) throw error
            learning.overview = null
            loadLearningAttendance()
            this.error = error.message
        }
    }

    fun endpointFile(id: String): String = "${prefix}files/$id"

    private data class CalendarWindow(val at: Long, val events: List<JSONObject>)
}
