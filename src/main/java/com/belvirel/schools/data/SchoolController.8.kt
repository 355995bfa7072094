package com.belvirel.schools.data

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    private lateinit var api: SchoolApi
    private val learning = LearningState()
    private var rosterAt = 0L
    private var teachersAt = 0L
    private var generation = 0
    internal var pendingNotification: Triple<String, String, String?>? = null

    fun uploadRecord(
        bytes: ByteArray,
        name: String,
        mime: String,
        type: String,
        id: String,
        purpose: String,
    ) = perform(write = true) {
        api.multipart("${prefix}records", bytes, name, mime, mapOf("type" to type, "id" to id, "purpose" to purpose))
        message = "Archivo guardado"
    }

    fun saveRecordWithPhoto(
        type: String,
        old: JSONObject?,
        body: JSONObject,
        photo: ByteArray?,
        onMetadata: (JSONObject) -> Unit,
        onSuccess: () -> Unit,
    ) = perform(true) {
        // An incident cannot be edited into an observation; the request is refused before anything
        // is sent.
        if (old != null && old.string("type") == "incident" && type == "observation") {
            reportError("Los registros conservan su tipo al editar")
            return@perform
        }
        val result = if (photo != null) {
            val fields = buildMap {
                put("category", type)
                // Multipart fields are plain strings, so blank id and type values are left out
                // rather than sent empty.
                for (key in arrayOf("id", "type")) body.string(key)?.takeIf { it.isNotBlank() }?.let { put(key, it) }
                // The add and remove arrays travel as comma-joined text, e.g. ["a","b"] becomes
                // "a,b"; empty arrays are skipped.
                for (key in arrayOf("add", "remove")) body.optJSONArray(key)?.joinToString(",") { it.toString() }?.takeIf { it.isNotBlank() }?.let { put(key, it) }
            }
            // Editing targets records/<id> with PUT; a new record posts to records.
            api.multipart("${prefix}records${old?.getString("id")?.let { "/$it" }.orEmpty()}", photo, "evidence.jpg", "image/jpeg", fields, if (old == null) "POST" else "PUT")
        } else api.math(prefix, type, old, body)
        // The record can be stored while the photo is not, so the server's message, or a default
        // asking to attach the image again, replaces the usual confirmation.
        if (result is JSONObject && result.optBoolean("savedWithoutEvidence")) message = result.optString("message", "Registro guardado; adjunta la imagen otra vez.")
        else message = if (old == null) "Registro guardado" else "Registro actualizado"
        if (result is JSONObject) onMetadata(result)
        onSuccess()
    }

    fun showMessage(value: String) {
        message = value
    }

    /**
     * Opens the student or communication a notification points to. All identifiers must be
     * UUIDs; the route is kept pending until a user is signed in and nothing is busy.
     */
    fun notification(school: String, student: String, communication: String? = null) {
        if (isConsultation()) return
        val valid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        // A null communication passes, since the let yields null and null != false.
        if (!(valid.matches(school) && valid.matches(student) && communication?.let(valid::matches) != false)) {
            reportError("Este aviso no es válido")
            return
        }
        // The route is stored before the sign-in and busy checks so it survives them and can be
        // opened later.
        pendingNotification = Triple(school, student, communication)
        if (user == null || busy) return
        val chosen = schools.firstOrNull { it.string("id") == school }
        // A school no longer in the list drops the pending route instead of retrying it.
        if (chosen == null) { pendingNotification = null; reportError("Tu acceso a esta escuela cambió"); return }
        pendingNotification = null
        if (!canNavigate()) return
        generation++
        clearSchool()
        perform {
            selectSchoolInternal(chosen)
            if (communication == null) {
                loadStudent(student)
                page = Page.STUDENT
            } else {
                prepareLearning()
                learning.message = json("id" to communication)
                learning.threadStudentId = student
                loadCommunication()
                page = Page.COMMUNICATION
            }
        }
    }

    private fun prepareLearning() {
        val scope = "$userId:$schoolId"
        // Learning state is reset only when the user or school changes; the year comes from the
        // first four characters of today.
        if (learning.scope != scope) {
            learning.clear()
            learning.scope = scope
            learning.day = today
            learning.year = today.take(4).toInt()
        }
    }

    private suspend fun learningRoster() {
        prepareLearning()
        // The roster is reused for 30 seconds after it was loaded.
        if (rosterAt > 0 && SystemClock.elapsedRealtime() - rosterAt < 30_000) return
        val loaded = mutableListOf<JSONObject>()
        var offset = 0
        // Pages of 100 are fetched until an empty page or the reported total; total 250 gives
        // offsets 0, 100 and 200. Without a total, offset equals the default and one page is read.
        do {
            val page = api.request("${prefix}students?limit=100&offset=$offset") as JSONObject
            val chunk = page.items()
            loaded.addAll(chunk)
            offset += chunk.size
        } while (chunk.isNotEmpty() && offset < page.optInt("total", offset))
        students = loaded
        setGroups(api.request("${prefix}groups").items())
        rosterAt = SystemClock.elapsedRealtime()
        // A selected student missing from the new roster is cleared; a learner then falls back to
        // the first student.
        if (learning.studentId.isNotBlank() && students.none { it.string("id") == learning.studentId }) learning.studentId = ""
        if (isLearner() && learning.studentId.isBlank()) { learning.studentId = students.firstOrNull()?.string("id").orEmpty() }
    }

    private suspend fun loadCalendarOptions() {
        if (!isStaff() || !hasCalendarScheduling) return
        // Teacher options are cached for 30 seconds, like the roster.
        if (teachersAt != 0L && SystemClock.elapsedRealtime() - teachersAt < 30_000) return
        learning.teachers = (api.request("${prefix}calendar-options") as JSONObject).optJSONArray("teachers")?.items().orEmpty()
        teachersAt = SystemClock.elapsedRealtime()
    }

    private suspend fun loadCalendar() {
        learningRoster()
        loadCalendarOptions()
        val day = LocalDate.parse(learning.day)
        learning.events = calendarWindow(day)
        learning.calendarLoading = false
        prefetchCalendar()
    }

    fun calendarView(value: String) {
        // Any view other than month, week or day is ignored.
        if (!canNavigate() || value !in listOf("month", "week", "day")) return
        learning.calendarView = value
        refreshCalendarQuiet()
    }

    fun calendarTeacher(value: String) {
        if (!canNavigate()) return
        learning.teacherId = value
        refreshCalendarQuiet()
    }

    fun learningDay(value: String) {
        if (!canNavigate()) return
        learning.day = value
        if (page == Page.CALENDAR) refreshCalendarQuiet() else refresh()
    }

    fun learningStudent(value: String) {
        if (!canNavigate()) return
        // The attendance page keeps its own student selection.
        if (page == Page.ATTENDANCE) learning.attendanceStudentId = value else learning.studentId = value
        learning.threadStudentId = ""; learning.summary = null; learning.overview = null; learning.messages = emptyList()
        if (page == Page.CALENDAR) refreshCalendarQuiet() else refresh()
    }

    fun learningGroup(value: String) {
        if (!canNavigate()) return
        learning.groupId = value
        learning.studentId = ""
        if (page == Page.CALENDAR) refreshCalendarQuiet() else refresh()
    }

    fun learningYear(value: Int) {
        if (!canNavigate()) return
        learning.year = value; learning.summary = null; learning.overview = null
        refresh()
    }

}
