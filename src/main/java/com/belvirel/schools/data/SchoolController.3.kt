package com.belvirel.schools.data

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    val role get() = string(bootstrap, "role")
    val isConsultation get() = user?.optBoolean("public_consultation") == true || role == "viewer"
    var consultation by mutableStateOf<JSONObject?>(null)
        private set
    val isStudent get() = role == "student"
    val isParent get() = role == "parent"
    val isLearner get() = isParent || isStudent
    /**
     * All three capabilities are required; a missing capabilities object yields false.
     */
    val hasLearning get() = bootstrap.optJSONObject("capabilities")?.optBoolean("calendar") == true &&
        bootstrap.optJSONObject("capabilities")?.optBoolean("communications") == true &&
        bootstrap.optJSONObject("capabilities")?.optBoolean("attendance_summary") == true
    val hasRecordPhotos get() = bootstrap.optJSONObject("capabilities")?.optBoolean("record_photos") == true
    val hasAttendanceOverview get() = bootstrap.optJSONObject("capabilities")?.optBoolean("attendance_overview") == true
    val hasDayTimeline get() = bootstrap.optJSONObject("capabilities")?.optBoolean("day_timeline") == true
    val hasCalendarScheduling get() = bootstrap.optJSONObject("capabilities")?.optBoolean("calendar_scheduling") == true
    val isStaff get() = role in setOf("staff", "admin", "dev")
    val isAdmin get() = role in setOf("admin", "dev")
    val schoolId get() = school?.let { string(it, "id") }.orEmpty()
    val userId get() = user?.let { string(it, "id") }.orEmpty()
    lateinit var api: SchoolApi
        private set
    private var pendingMagic: String? = null
    val learning = LearningState()
    private var calendarLoad: Job? = null
    private var calendarGeneration = 0
    private val calendarCache = linkedMapOf<String, CalendarWindow>()
    private var load: Job? = null
    private var generation = 0
    val prefix get() = "/v1/schools/$schoolId/"
    val today get() = string(bootstrap, "day", LocalDate.now().toString())

    private fun refreshCalendarQuiet() {
        // Each refresh takes a new number; older launches see a mismatch and leave loading and
        // events alone.
        calendarGeneration += 1
        val request = calendarGeneration
        val context = contextKey()
        calendarLoad?.cancel()
        val selected = runCatching { LocalDate.parse(learning.day) }.getOrElse { return }
        // Cached events are shown at once, even when too old and about to be reloaded.
        calendarCache[calendarKey(selected)]?.let { learning.events = it.events }
        // A cached window younger than 30 seconds is shown without reloading.
        val hit = calendarCache[calendarKey(selected)]
        // elapsedRealtime is monotonic, so wall-clock changes do not affect cache age.
        if (hit != null && SystemClock.elapsedRealtime() - hit.at < 30_000L) {
            learning.calendarLoading = false
            prefetchCalendar()
            return
        }
        learning.calendarLoading = true
        calendarLoad = viewModelScope.launch {
            try {
                learningRoster()
                loadCalendarOptions()
                val events = calendarWindow(selected)
                // Only apply the result if the user is still looking at the same day and context.
                if (request == calendarGeneration && context == contextKey() && page == Page.CALENDAR) {
                    // The selected day may have changed during the load; apply only if it still
                    // maps to the same window.
                    if (calendarKey(selected) == calendarKey(LocalDate.parse(learning.day))) {
                        learning.events = events
                        prefetchCalendar()
                    }
                }
            } catch (e: CancellationException) {
                // Superseded by a newer refresh.
            } catch (e: Exception) {
                // 401 signs the user out; 403 drops the school and returns to the school list.
                if (request == calendarGeneration && context == contextKey()) {
                    if (e is ApiFailure && e.status == 401) {
                        clear()
                        page = Page.LOGIN
                    } else if (e is ApiFailure && e.status == 403) {
                        clearSchool()
                        schools = emptyList()
                        page = Page.SCHOOLS
                    }
                    error = e.message ?: "No se pudo actualizar la agenda"
                }
            } finally {
                if (request == calendarGeneration) learning.calendarLoading = false
            }
        }
    }

    fun reportError(value: String) {
        error = value
    }

    /**
     * A change of user, school or navigation generation invalidates any result in flight.
     */
    private fun contextKey() = "$userId:$schoolId:$generation"

    /**
     * Only one action runs at a time: a call made while busy is dropped, not queued. The captured
     * generation lets a job cancelled by navigation finish without touching error or busy.
     */
    private fun perform(write: Boolean = false, block: suspend () -> Unit) {
        if (busy) return
        val context = generation
        busy = true
        writing = write
        error = null
        load = viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (context == generation) error = e.message
            } finally {
                if (context == generation) {
                    busy = false
                    writing = false
                }
            }
        }
    }

    fun dismissMessage() {
        message = null
        error = null
    }

    /**
     * A running write blocks navigation. A read is cancelled, and bumping generation makes its
     * late result and finally block ignored.
     */
    private fun canNavigate(): Boolean {
        if (!busy) return true
        if (writing) return false
        load?.cancel()
        generation += 1
        busy = false
        return true
    }

    fun navigate(target: Page) {
        // Consultation users can only reach these four pages.
        if (isConsultation && target !in setOf(Page.HOME, Page.TUITION, Page.PROFILE, Page.SCHOOLS)) return
        if (!canNavigate()) return
        error = null
        if (target == Page.ATTENDANCE && isStaff && hasAttendanceOverview)
            learning.attendanceStudentId = ""
        page = target
        refresh()
    }

    fun login(identifier: String, password: String) = perform { accept(api.request("/v1/auth/login", "POST", json("identifier" to identifier, "password" to password)) as JSONObject) }

    fun requestMagic(identifier: String) = perform {
        val result = api.request("/v1/auth/magic-link", "POST", json("identifier" to identifier)) as JSONObject
        message = string(result, "message")
    }

    fun magic(uri: Uri?) {
        // Links are accepted only on https with this exact host and path.
        if (uri?.scheme != "https" || uri.host != "campus-service.example" || uri.path != "/auth/magic") return
        val token = uri.getQueryParameter("token") ?: return
        // The token must be exactly 64 lowercase hex characters.
        if (!Regex("[0-9a-f]{64}").matches(token)) return
        pendingMagic = token
        consumeMagic()
    }
}
