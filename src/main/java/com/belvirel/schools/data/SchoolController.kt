/*
 * Holds the signed-in user's session and school data as Compose state, and loads it from the
 * school API. Most loads and writes go through perform(), which refuses a new call while one is
 * busy. It tags each call with the generation counter, and that counter is raised whenever a load
 * is abandoned or the user or school changes. Navigation may cancel a running read but never a
 * write. Calendar windows are cached per user, school, month and filters, and concurrent requests
 * for the same window share one request. clearSchool() and clear() reset this state whenever the
 * school or the session changes.
 */
package com.belvirel.schools.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lives as long as its viewModelScope, and every coroutine it launches runs in that scope.
 */
class SchoolController(application: Application) : AndroidViewModel(application) {
    /**
     * The token on this client is replaced by accept, restore and saveProfile, and emptied by lock
     * and clear.
     */
    var api: SchoolApi = AppDependencies.apiFactory(); private set
    /**
     * Holds the persisted token, which is written in accept and saveProfile, read at startup and
     * in unlock, and wiped in clear.
     */
    val vault = SessionVault(application)
    internal val learning: LearningState = LearningState()
    /**
     * Only the "biometric" flag is read or written here: by init, lock and biometric().
     */
    val preferences: SharedPreferences = application.getSharedPreferences("metis-preferences", Context.MODE_PRIVATE)

    /**
     * The current screen; refresh() picks what to load from it, and calendar results are applied
     * only while it is CALENDAR.
     */
    internal var page by mutableStateOf(Page.WELCOME)
    var user by mutableStateOf<JSONObject?>(null); private set
    var canResetPassword by mutableStateOf(false); private set
    var schools by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var school by mutableStateOf<JSONObject?>(null); private set
    /**
     * Per-school JSON from the bootstrap endpoint; role, capabilities and today are all derived
     * from it, so it is replaced with an empty object when the school is cleared.
     */
    var bootstrap by mutableStateOf(JSONObject()); private set
    var students by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var groups by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var detail by mutableStateOf<JSONObject?>(null); private set
    var notes by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var attendance by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var tuition by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var payments by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var activity by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var punctuality by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var pickupPeople by mutableStateOf<List<JSONObject>>(emptyList()); private set
    /**
     * A blank value makes loadPunctuality fill in a default range.
     */
    var punctualityFrom by mutableStateOf(""); private set
    var punctualityTo by mutableStateOf(""); private set
    var employees by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var users by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var guardians by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var changes by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var dashboard by mutableStateOf(JSONObject()); private set
    /**
     * Set by perform while a job runs; writing marks that job as a write, which canNavigate
     * refuses to cancel.
     */
    var busy by mutableStateOf(false); internal set
    var writing by mutableStateOf(false); internal set
    var biometricEnabled by mutableStateOf(preferences.getBoolean("biometric", false)); private set
    var error by mutableStateOf<String?>(null); internal set
    var message by mutableStateOf<String?>(null); internal set
    /**
     * selectedDay is an ISO yyyy-MM-dd string and selectedMonth its first seven characters
     * (yyyy-MM); both are reset to the server's day when a school is selected.
     */
    var selectedDay by mutableStateOf(LocalDate.now().toString()); private set
    var selectedMonth by mutableStateOf(LocalDate.now().toString().take(7)); private set
    var selectedGroup by mutableStateOf<JSONObject?>(null); private set
    var consultation by mutableStateOf(JSONObject()); private set
    /**
     * The magic-link token between magic() and a successful consume; it is kept after a 422 so
     * consumeMagic(password) can retry from the ACTIVATE page.
     */
    var pendingMagic: String? = null; private set
    /**
     * Job of the current perform call, cancelled by canNavigate, lock, chooseSchool and
     * switchSchool.
     */
    private var load: Job? = null
    private var calendarLoad: Job? = null
    /**
     * calendarGeneration lets a quiet calendar refresh detect that a newer one started; generation
     * is captured by perform and is part of contextKey, so work begun before a change can be
     * recognised afterwards.
     */
    private var calendarGeneration = 0
    internal var generation = 0
    /**
     * SystemClock.elapsedRealtime stamps of the last roster and teacher loads; 0 means not loaded,
     * and both are reused for 30 000 ms.
     */
    internal var rosterAt = 0L
    internal var teachersAt = 0L
    /**
     * School, student and optional communication id from a notification that arrived before
     * sign-in or while a job was running.
     */
    internal var pendingNotification: Triple<String, String, String?>? = null
    /**
     * Insertion-ordered, so eviction removes the window that was inserted earliest.
     */
    private val calendarCache = LinkedHashMap<String, CalendarWindow>()
    /**
     * In-flight window requests by cache key, so concurrent callers for the same window await one
     * Deferred.
     */
    private val calendarRequests = mutableMapOf<String, Deferred<List<JSONObject>>>()

    init {
        // With biometric unlock on and a stored session, the app starts locked and does not
        // restore; otherwise any stored token is restored through perform.
        if (preferences.getBoolean("biometric", false) && vault.hasSession()) page = Page.LOCKED
        else vault.read()?.let(::restore)
    }

    // Cache key: user, school, month and the current learning filters.
    private fun calendarKey(date: LocalDate): String =
        listOf(userId, schoolId, date.toString().take(7), learning.studentId, learning.groupId, learning.teacherId)
            .joinToString(":")

    /**
     * Used before every calendar event write so the next load refetches; unlike resetCalendar it
     * leaves calendarGeneration, the running calendarLoad and the roster and teacher stamps alone.
     */
    internal fun invalidateCalendar() {
        calendarCache.clear()
        calendarRequests.values.forEach { it.cancel() }
        calendarRequests.clear()
    }

    /**
     * Full reset on a school change: raising calendarGeneration makes a still-running quiet
     * refresh discard its result, and zeroing the stamps forces the roster and teachers to load
     * again.
     */
    private fun resetCalendar() {
        calendarGeneration++
        calendarLoad?.cancel()
        calendarLoad = null
        calendarRequests.values.forEach { it.cancel() }
        calendarRequests.clear()
        calendarCache.clear()
        rosterAt = 0L
        teachersAt = 0L
    }

    /**
     * Returns the events of a six-week grid around centre's month. A cache hit under 30 s old is
     * returned unless force is set. Otherwise a running request for the same key is awaited, so
     * force does not bypass it. Otherwise a new request is started.
     */
    internal suspend fun calendarWindow(centre: LocalDate, force: Boolean = false): List<JSONObject> {
        val key = calendarKey(centre)
        // The identity and URL prefix are captured before any suspension, so the request targets
        // the school current at call time, and the cache write can be checked against it.
        val mine = "$userId:$schoolId"
        val endpoint = prefix
        calendarCache[key]?.takeIf { !force && SystemClock.elapsedRealtime() - it.at < 30_000 }?.let { return it.events }
        calendarRequests[key]?.let { return it.await() }
        // Monday on or before the 1st: if the 1st is a Wednesday, placed is two days earlier. The
        // range placed..placed+41 covers 42 days, six full weeks, which always holds a month of at
        // most 31 days starting up to six days in.
        val placed = centre.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val query = buildList {
            add("from=$placed")
            add("to=${placed.plusDays(41)}")
            // Each filter is sent only when set, and the teacher filter only with the
            // calendar_scheduling capability; the cache key includes all three regardless.
            if (learning.studentId.isNotBlank()) add("student_id=${learning.studentId}")
            if (learning.groupId.isNotBlank()) add("group_id=${learning.groupId}")
            if (learning.teacherId.isNotBlank() && hasCalendarScheduling) add("teacher_id=${learning.teacherId}")
        }.joinToString("&")
        // Launched in viewModelScope rather than the caller's coroutine, so a cancelled caller
        // does not cancel the request other callers share; only invalidateCalendar and
        // resetCalendar cancel it.
        val request = viewModelScope.async {
            val loaded = items(api.request("${endpoint}calendar?$query"))
            // Only cache when the user and school are still the ones the request was made for.
            if (mine == "$userId:$schoolId") {
                calendarCache[key] = CalendarWindow(SystemClock.elapsedRealtime(), loaded)
                // Keeps at most 9 windows: a tenth insert removes the key inserted first.
                while (calendarCache.size > 9) calendarCache.remove(calendarCache.keys.first())
            }
            loaded
        }
        calendarRequests[key] = request
        // The entry is dropped only once the Deferred has completed and only if it is still the
        // one stored for the key; a failed request counts as completed, and await rethrows its
        // error.
        return try { request.await() } finally { if (request.isCompleted && calendarRequests[key] === request) calendarRequests.remove(key) }
    }

    private fun prefetchCalendar() {
        // Prefetches the months before and after learning.day, so a day in March warms February 1
        // and April 1; an unparseable day skips prefetching.
        val selected = runCatching { LocalDate.parse(learning.day) }.getOrNull() ?: return
        val mine = "$userId:$schoolId"
        listOf(selected.withDayOfMonth(1).minusMonths(1), selected.withDayOfMonth(1).plusMonths(1)).forEach { month ->
            viewModelScope.launch { prefetchCalendarBody(mine, month) }
        }
    }

    val role get() = string(bootstrap, "role")
    /**
     * Consultation accounts are limited to a few pages by navigate and get only consultation data
     * from refresh.
     */
    val isConsultation get() = user?.optBoolean("public_consultation") == true || role == "viewer"
    val isStudent get() = role == "student"
    val isParent get() = role == "parent"
    val isLearner get() = isParent || isStudent
    /**
     * True only when all three capabilities are present.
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
    /**
     * Empty without a school or user, which makes prefix "/v1/schools//".
     */
    val schoolId get() = school?.let { string(it, "id") }.orEmpty()
    val userId get() = user?.let { string(it, "id") }.orEmpty()
    val prefix get() = "/v1/schools/$schoolId/"
    /**
     * Falls back to the device date, passed as the default, when bootstrap has no day.
     */
    val today get() = string(bootstrap, "day", LocalDate.now().toString())

    /**
     * Reloads the calendar outside perform, so busy stays false and other actions remain possible;
     * its job is kept in calendarLoad and cancelled by the next quiet refresh.
     */
    private fun refreshCalendarQuiet() {
        calendarGeneration += 1
        val request = calendarGeneration
        val context = contextKey()
        calendarLoad?.cancel()
        // Returns early on an unparseable day, after already raising the generation and cancelling
        // the previous job.
        val selected = runCatching { LocalDate.parse(learning.day) }.getOrElse { return }
        // Shows any cached events at once, even stale ones, before deciding whether to reload.
        calendarCache[calendarKey(selected)]?.let { learning.events = it.events }
        // A cached window younger than 30 seconds is shown without reloading.
        val hit = calendarCache[calendarKey(selected)]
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
                    // Moving from one day to another in the same month, with the same filters,
                    // keeps the key equal and applies the events; moving to another month discards
                    // them.
                    if (calendarKey(selected) == calendarKey(LocalDate.parse(learning.day))) {
                        learning.events = events
                        prefetchCalendar()
                    }
                }
            } catch (e: CancellationException) {
                // Superseded by a newer refresh.
            } catch (e: Exception) {
                if (request == calendarGeneration && context == contextKey()) {
                    // A 401 signs out locally and shows login; a 403 means access to the school
                    // was lost, so the school and school list are dropped and the chooser is
                    // shown. Every failure also sets error.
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
                // Only the newest refresh clears the loading flag, so a cancelled older job does
                // not hide the spinner of its replacement.
                if (request == calendarGeneration) learning.calendarLoading = false
            }
        }
    }

    fun reportError(value: String) {
        error = value
    }

    /**
     * Changes whenever the user, the school or generation changes.
     */
    private fun contextKey() = "$userId:$schoolId:$generation"

    /**
     * A call made while busy is dropped, not queued. The generation at call time is handed to
     * performBody together with the block.
     */
    private fun perform(write: Boolean = false, block: suspend () -> Unit) {
        if (busy) return
        val context = generation
        busy = true
        writing = write
        error = null
        load = viewModelScope.launch { performBody(block, context) }
    }

    fun dismissMessage() {
        message = null
        error = null
    }

    /**
     * Idle: allowed. A write running: refused, so writes are never interrupted. A read running:
     * cancelled, generation raised so its late results can be told apart, and busy cleared so the
     * next perform is not dropped.
     */
    private fun canNavigate(): Boolean {
        if (!busy) return true
        if (writing) return false
        load?.cancel()
        generation += 1
        busy = false
        return true
    }

    internal fun navigate(target: Page) {
        // Consultation users may reach only HOME, TUITION, PROFILE and SCHOOLS; other targets are
        // ignored.
        if (isConsultation && target !in setOf(Page.HOME, Page.TUITION, Page.PROFILE, Page.SCHOOLS)) return
        if (!canNavigate()) return
        error = null
        // Clearing the student makes loadLearningAttendance show the overview for staff instead of
        // one student's summary.
        if (target == Page.ATTENDANCE && isStaff && hasAttendanceOverview)
            learning.attendanceStudentId = ""
        page = target
        refresh()
    }

    /**
     * The response must be a JSON object; it is passed to accept.
     */
    fun login(identifier: String, password: String) = perform { accept(api.request("/v1/auth/login", "POST", json("identifier" to identifier, "password" to password)) as JSONObject) }

    fun requestMagic(identifier: String) = perform {
        val result = api.request("/v1/auth/magic-link", "POST", json("identifier" to identifier)) as JSONObject
        message = string(result, "message")
    }

    fun magic(uri: Uri?) {
        // Only an https link with this exact host and path is accepted, and its token must be
        // exactly 64 lowercase hex characters; anything else is ignored without an error.
        if (uri?.scheme != "https" || uri.host != "campus-service.example" || uri.path != "/auth/magic") return
        val token = uri.getQueryParameter("token") ?: return
        if (!Regex("[0-9a-f]{64}").matches(token)) return
        pendingMagic = token
        consumeMagic()
    }

    /**
     * Without a password only the token is sent. A 422 opens ACTIVATE and keeps pendingMagic so
     * the call can be repeated with a password; other failures are rethrown.
     */
    fun consumeMagic(password: String? = null) = perform {
        val token = pendingMagic ?: return@perform
        try {
            val body = if (password == null) json("token" to token) else json("token" to token, "password" to password)
            val value = api.request("/v1/auth/magic/consume", "POST", body) as JSONObject
            pendingMagic = null
            // The link was consumed but no session was issued: local state is cleared and the
            // server's message is shown on the login page.
            if (value.optBoolean("requires_login")) {
                clear()
                page = Page.LOGIN
                message = value.string("message")
                return@perform
            }
            accept(value)
        } catch (failure: ApiFailure) {
            if (failure.status != 422) throw failure
            page = Page.ACTIVATE
            error = null
        }
    }

    /**
     * Old school data and the user are dropped first, so nothing from a previous session stays
     * visible. The token is set on api and saved before loadSchools, which needs it.
     */
    private suspend fun accept(value: JSONObject) {
        SchoolUpdates.cancel(getApplication())
        clearSchool()
        schools = emptyList(); user = null; page = Page.SCHOOLS
        api.token = value.string("token"); vault.save(api.token)
        user = value.getJSONObject("user")
        canResetPassword = value.optBoolean("can_reset_password")
        loadSchools()
    }

    /**
     * Sets the stored token on api before asking /v1/me for the user; the token is not saved again
     * here.
     */
    fun restore(raw: String) = perform {
        api.token = raw
        val value = api.request("/v1/me") as JSONObject
        user = value.getJSONObject("user")
        canResetPassword = value.optBoolean("can_reset_password")
        loadSchools()
    }

    /** Restores the saved session, or sends the user to login when none is stored. */
    fun unlock() = vault.read()?.let(::restore) ?: run { page = Page.LOGIN }

    /** Drops the session and school data when biometric unlock is enabled and a user is signed in. */
    fun lock() {
        if (!preferences.getBoolean("biometric", false) || user == null) return
        // The job is cancelled and generation raised so a late result is discarded. busy is
        // cleared so the restore started by unlock is not dropped. The vault is kept so unlock can
        // restore.
        load?.cancel(); generation++; clearSchool()
        user = null; api.token = ""; page = Page.LOCKED; busy = false
    }

    fun biometric(enabled: Boolean) {
        // Saved both as state and in preferences; apply() writes asynchronously.
        biometricEnabled = enabled; preferences.edit().putBoolean("biometric", enabled).apply()
        message = if (enabled) "Desbloqueo biométrico activado" else "Desbloqueo biométrico desactivado"
    }

    private suspend fun loadSchools() {
        schools = api.request("/v1/me/schools").items()
        // A single school is opened directly; none or several show the chooser.
        if (schools.size == 1) selectSchoolInternal(schools.first()) else page = Page.SCHOOLS
    }

    fun chooseSchool(value: JSONObject) {
        if (writing) return
        // Refused during a write; otherwise the running load is abandoned first, so the following
        // perform is not dropped as busy.
        load?.cancel(); generation++; busy = false; clearSchool()
        perform { selectSchoolInternal(value) }
    }

    private suspend fun selectSchoolInternal(value: JSONObject) {
        // school is set before the request because prefix reads schoolId from it.
        school = value; bootstrap = api.request("${prefix}bootstrap") as JSONObject
        selectedDay = today; selectedMonth = today.take(7); page = Page.HOME; reloadHome()
    }

    fun switchSchool() {
        if (writing) return
        // Same abandon-and-clear steps as chooseSchool, but only shows the chooser without
        // loading.
        load?.cancel(); generation++; busy = false; clearSchool(); page = Page.SCHOOLS
    }

    /**
     * Resets every per-school field, including calendar and learning state, and deletes the cached
     * "school-files" and "camera" folders in cacheDir.
     */
    internal fun clearSchool() { consultation = JSONObject(); resetCalendar(); punctuality = emptyList(); pickupPeople = emptyList(); punctualityFrom = ""; punctualityTo = ""; learning.clear(); school = null; bootstrap = JSONObject(); students = emptyList(); groups = emptyList(); detail = null; notes = emptyList(); attendance = emptyList(); tuition = emptyList(); payments = emptyList(); activity = emptyList(); employees = emptyList(); users = emptyList(); guardians = emptyList(); changes = emptyList(); dashboard = JSONObject(); selectedGroup = null; getApplication<Application>().cacheDir.resolve("school-files").deleteRecursively(); getApplication<Application>().cacheDir.resolve("camera").deleteRecursively() }

    /**
     * Local sign-out: raises generation, clears both flags, stops SchoolUpdates, wipes the vault
     * and the token, then clears the school.
     */
    internal fun clear() { pendingNotification = null; generation++; busy = false; writing = false; SchoolUpdates.cancel(getApplication()); vault.clear(); api.token = ""; user = null; schools = emptyList(); clearSchool() }

    /**
     * Marked as a write so navigation cannot cancel it; the finally clears local state even when
     * the server call fails, and the failure still reaches performBody.
     */
    fun logout() = perform(write = true) { try { api.request("/v1/auth/logout", "POST", json()) } finally { clear(); page = Page.WELCOME } }

    /**
     * Chooses which data to reload for the current page and runs the matching loads.
     */
    fun refresh() {
        // Consultation users get consultation data whatever the page. Without a school, only the
        // school list is reloaded, and only when signed in. Like any perform call, it is ignored
        // while busy.
        if (isConsultation && school != null) {
            perform { loadConsultation() }
        } else if (school == null) {
            if (user != null) perform { loadSchools() }
        } else perform {
            when (page) {
                Page.HOME -> reloadHome()
                Page.STUDENTS -> {
                    students = items(api.request("${prefix}students"))
                    groups = items(api.request("${prefix}groups"))
                }
                Page.STUDENT -> detail?.let { loadStudent(string(it, "id")) }
                Page.ACTIVITY -> {
                    activity = items(api.request("${prefix}activity"))
                    if (!isLearner)
                        students = items(api.request("${prefix}students"))
                }
                Page.GROUPS, Page.GROUP -> {
                    groups = items(api.request("${prefix}groups"))
                    students = items(api.request("${prefix}students"))
                    if (isAdmin)
                        employees = items(api.request("${prefix}employees"))
                }
                Page.CALENDAR -> loadCalendar()
                Page.PUNCTUALITY -> loadPunctuality()
                Page.EVENT -> loadEvent()
                Page.COMMUNICATIONS -> loadCommunications()
                Page.COMMUNICATION -> loadCommunication()
                Page.ATTENDANCE, Page.MOVEMENTS -> loadAttendance()
                Page.TUITION -> loadTuition()
                Page.STAFF -> employees = items(api.request("${prefix}employees"))
                Page.USERS -> {
                    users = items(api.request("${prefix}users"))
                    guardians = items(api.request("${prefix}guardians"))
                }
                Page.CHANGES -> changes = items(api.request("${prefix}changes"))
                // A new JSONObject is assigned so the state sees a different value; putting
                // settings into the existing object would not reassign the state.
                Page.SETTINGS -> bootstrap = JSONObject(bootstrap.toString())
                    .put("settings", api.request("${prefix}settings"))
                else -> Unit
            }
        }
    }

    private suspend fun loadConsultation() {
        dashboard = api.request("${prefix}dashboard") as JSONObject
        // Tuition for selectedMonth, which consultationMonth changes.
        consultation = api.request("${prefix}consultation/tuition?month=$selectedMonth") as JSONObject
    }

    fun consultationMonth(value: String) {
        // Only yyyy-MM in 2000–2099 with months 01–12 passes; month 13 or a year starting with 19
        // is ignored.
        if (isConsultation && Regex("20[0-9]{2}-(0[1-9]|1[0-2])").matches(value)) {
            selectedMonth = value
            refresh()
        }
    }

    private suspend fun reloadHome() {
        // Consultation users get only the dashboard and consultation tuition.
        if (isConsultation) {
            loadConsultation()
            return
        }
        dashboard = api.request("${prefix}dashboard") as JSONObject
        students = items(api.request("${prefix}students"))
        groups = items(api.request("${prefix}groups"))
        activity = items(api.request("${prefix}activity"))
        // Tuition is only loaded for admins and learners
        if (isAdmin || isLearner) tuition = items(api.request("${prefix}tuition?month=$selectedMonth"))
    }

    fun openStudent(value: JSONObject) {
        if (!canNavigate()) return
        // The list entry is shown as detail at once, and loadStudent replaces it with the full
        // record.
        detail = value
        page = Page.STUDENT
        perform { loadStudent(string(value, "id")) }
    }

    internal suspend fun loadStudent(id: String) {
        // Each request replaces its field in turn; today must parse as an ISO date for the
        // attendance range.
        detail = api.request("${prefix}students/$id") as JSONObject
        notes = items(api.request("${prefix}students/$id/notes"))
        // Attendance of the last 90 days up to today
        attendance = items(api.request("${prefix}attendance?student_id=$id&from=${LocalDate.parse(today).minusDays(90)}&to=$today"))
        if (isAdmin || isLearner) {
            // Tuition uses the current selectedMonth for this student.
            tuition = items(api.request("${prefix}tuition?month=$selectedMonth&student_id=$id"))
            payments = items(api.request("${prefix}payments?student_id=$id"))
        }
        changes = items(api.request("${prefix}changes?student_id=$id"))
    }

    fun selectGroup(group: JSONObject) {
        // Unlike most navigation this does not call canNavigate, so while busy the page changes
        // but refresh() is dropped.
        selectedGroup = group
        page = Page.GROUP
        refresh()
    }

    fun setDay(day: String) { selectedDay = day; refresh() }
    fun setMonth(month: String) { selectedMonth = month; refresh() }

    private suspend fun loadAttendance() {
        // The learning summary or overview is loaded before the day's attendance for selectedDay.
        if (hasLearning) loadLearningAttendance()
        attendance = items(api.request("${prefix}attendance?from=$selectedDay&to=$selectedDay"))
    }

    private suspend fun loadTuition() {
        tuition = items(api.request("${prefix}tuition?month=$selectedMonth"))
        payments = items(api.request("${prefix}payments"))
    }

    /**
     * path is relative to the school prefix. The page reload after success runs in the same write
     * job, so busy stays set until it finishes.
     */
    fun mutation(path: String, method: String = "POST", body: JSONObject, onSuccess: () -> Unit = {}) = perform(true) {
        api.request("$prefix$path", method, body)
        message = "Cambios guardados"
        onSuccess()
        // Refresh whatever the current page shows after the change
        when (page) {
            Page.STUDENT -> detail?.let { loadStudent(string(it, "id")) }
            Page.CHANGES -> changes = items(api.request("${prefix}changes"))
            Page.GROUP, Page.GROUPS -> {
                groups = items(api.request("${prefix}groups"))
                // The selection is matched again by id in the fresh list, and becomes null if that
                // group no longer exists.
                selectedGroup = groups.firstOrNull { string(it, "id") == selectedGroup?.let { group -> string(group, "id") } }
                students = items(api.request("${prefix}students"))
            }
            Page.TUITION -> loadTuition()
            Page.ACTIVITY -> activity = items(api.request("${prefix}activity"))
            Page.USERS -> users = items(api.request("${prefix}users"))
            Page.STAFF -> employees = items(api.request("${prefix}employees"))
            Page.SETTINGS -> bootstrap = JSONObject(bootstrap.toString()).put("settings", api.request("${prefix}settings"))
            else -> reloadHome()
        }
    }

    fun saveProfile(body: JSONObject, onSuccess: () -> Unit = {}) = perform(true) {
        val result = api.request("/v1/me", "PATCH", body) as JSONObject
        // A token in the response replaces the stored one in both api and the vault, and turns off
        // the reset-password flag.
        if (result.has("token")) {
            api.token = string(result, "token")
            vault.save(api.token)
            canResetPassword = false
        }
        user = result.getJSONObject("user")
        message = if (result.optBoolean("email_pending")) "Confirma el nuevo correo desde el enlace que recibirás" else "Tu perfil se actualizó"
        onSuccess()
    }

    fun uploadPhoto(bytes: ByteArray) = perform(true) {
        api.upload("/v1/me/photo", bytes, "profile.jpg", "image/jpeg")
        // The user is fetched again so the new photo reference appears in user.
        val me = api.request("/v1/me") as JSONObject
        user = me.getJSONObject("user")
        message = "Foto actualizada"
    }

    fun uploadRecord(
        bytes: ByteArray,
        name: String,
        mime: String,
        type: String,
        id: String,
        purpose: String,
    ) = perform(write = true) {
        // The file is sent as multipart with type, id and purpose as form fields.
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
    ) = if (type == "student" || type == "employee") perform(true) { saveRecordWithPhotoBody(type, old, body, onMetadata, photo, onSuccess) } else perform(true) {
        // An incident being edited cannot be saved as an observation; the error is reported and
        // the job ends normally.
        if (old != null && old.string("type") == "incident" && type == "observation") {
            reportError("Los registros conservan su tipo al editar")
            return@perform
        }
        val result = if (photo != null) {
            val fields = buildMap {
                put("category", type)
                // id and type are copied only when non-blank. add/remove arrays are joined with
                // commas: [3, 7] becomes "3,7", and an empty array gives a blank string, so the
                // field is left out.
                for (key in arrayOf("id", "type")) body.string(key).takeIf { it.isNotBlank() }?.let { put(key, it) }
                for (key in arrayOf("add", "remove")) body.optJSONArray(key)?.let { a -> List(a.length()) { a.get(it) } }?.joinToString(",") { it.toString() }?.takeIf { it.isNotBlank() }?.let { put(key, it) }
            }
            // New records are POSTed to records, and existing ones are PUT to records/{id}.
            api.multipart("${prefix}records${old?.getString("id")?.let { "/$it" }.orEmpty()}", photo, "evidence.jpg", "image/jpeg", fields, if (old == null) "POST" else "PUT")
        } else api.saveRecord(prefix, type, old, body)
        // When the server saved the record but not the image, its own message is shown, with a
        // default text if it has none.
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
        if (isConsultation) return
        val valid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        // A null communication passes, because the let yields null and null != false is true; a
        // non-null one must also match the pattern.
        if (!(valid.matches(school) && valid.matches(student) && communication?.let(valid::matches) != false)) {
            reportError("Este aviso no es válido")
            return
        }
        pendingNotification = Triple(school, student, communication)
        // While signed out or busy the route stays in pendingNotification and nothing else happens
        // here.
        if (user == null || busy) return
        val chosen = schools.firstOrNull { it.string("id") == school }
        // A school missing from the loaded list is treated as lost access, and the pending route
        // is discarded.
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
                // Only the id and the thread student are set, so loadCommunication fetches the
                // full thread.
                learning.message = json("id" to communication)
                learning.threadStudentId = student
                loadCommunication()
                page = Page.COMMUNICATION
            }
        }
    }

    /**
     * Learning state is reset only when the user:school scope changes; the day starts at today and
     * the year is its first four characters as an Int.
     */
    private fun prepareLearning() {
        val scope = "$userId:$schoolId"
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
        // Pages of 100 are fetched until a page comes back empty or offset reaches total. With
        // total 250 the offsets are 0, 100 and 200, then 250 stops. Without total, optInt returns
        // offset, so only one page is read.
        val loaded = mutableListOf<JSONObject>()
        var offset = 0
        do {
            val page = api.request("${prefix}students?limit=100&offset=$offset") as JSONObject
            val chunk = page.items()
            loaded.addAll(chunk)
            offset += chunk.size
        } while (chunk.isNotEmpty() && offset < page.optInt("total", offset))
        students = loaded
        groups = api.request("${prefix}groups").items()
        rosterAt = SystemClock.elapsedRealtime()
        // A selected student who is no longer in the roster is deselected, and learners then
        // default to their first student.
        if (learning.studentId.isNotBlank() && students.none { it.string("id") == learning.studentId }) learning.studentId = ""
        if (isLearner && learning.studentId.isBlank()) { learning.studentId = students.firstOrNull()?.string("id").orEmpty() }
    }

    private suspend fun loadCalendarOptions() {
        // Teacher options are loaded only for staff with calendar scheduling, and are reused for
        // 30 000 ms.
        if (!isStaff || !hasCalendarScheduling) return
        if (teachersAt != 0L && SystemClock.elapsedRealtime() - teachersAt < 30_000) return
        learning.teachers = (api.request("${prefix}calendar-options") as JSONObject).optJSONArray("teachers")?.items().orEmpty()
        teachersAt = SystemClock.elapsedRealtime()
    }

    /**
     * Full calendar load run through perform. Unlike the quiet refresh, it applies the events
     * without checking for a newer refresh.
     */
    private suspend fun loadCalendar() {
        learningRoster()
        loadCalendarOptions()
        val day = LocalDate.parse(learning.day)
        learning.events = calendarWindow(day)
        learning.calendarLoading = false
        prefetchCalendar()
    }

    fun calendarView(value: String) {
        // Only "month", "week" or "day" is accepted; changing the view reuses a fresh cached
        // window when there is one.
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
        // On the calendar the quiet refresh avoids perform's busy state; other pages reload
        // through refresh().
        if (page == Page.CALENDAR) refreshCalendarQuiet() else refresh()
    }

    fun learningStudent(value: String) {
        if (!canNavigate()) return
        // On the attendance page the choice sets the attendance student; elsewhere it sets the
        // learning filter. Thread, summary, overview and messages are reset in both cases.
        if (page == Page.ATTENDANCE) learning.attendanceStudentId = value else learning.studentId = value
        learning.threadStudentId = ""; learning.summary = null; learning.overview = null; learning.messages = emptyList()
        if (page == Page.CALENDAR) refreshCalendarQuiet() else refresh()
    }

    fun learningGroup(value: String) {
        if (!canNavigate()) return
        learning.groupId = value
        // Changing the group also clears the student filter.
        learning.studentId = ""
        if (page == Page.CALENDAR) refreshCalendarQuiet() else refresh()
    }

    fun learningYear(value: Int) {
        if (!canNavigate()) return
        // The summary and overview are cleared so the reload fetches them for the new year.
        learning.year = value; learning.summary = null; learning.overview = null
        refresh()
    }

    fun openEvent(value: JSONObject) {
        if (!canNavigate()) return
        // The list event is shown at once; the fetch then replaces it and moves learning.day to
        // the date part (first ten characters) of the event's day.
        learning.event = value
        page = Page.EVENT
        perform {
            loadCalendarOptions()
            learning.event = api.request("${prefix}calendar/${value.string("id")}") as JSONObject
            learning.day = learning.event!!.string("day").take(10)
        }
    }

    internal suspend fun loadEvent() {
        loadCalendarOptions()
        val current = learning.event ?: return
        learning.event = api.request("${prefix}calendar/${current.string("id")}") as JSONObject
    }

    fun saveEvent(body: JSONObject, onSuccess: () -> Unit) {
        perform(true) {
            // The open event is only edited when the body refers to it; otherwise a new one is created.
            val current = learning.event?.takeIf { body.optString("id") == it.string("id") }
            // Works on a copy of body. For an existing event the id moves into the path and its
            // revision is added unless body already has one.
            val payload = JSONObject(body.toString())
            if (current != null) {
                payload.remove("id")
                if (!payload.has("revision")) payload.put("revision", current.optInt("revision"))
            }
            // The cache is invalidated before the request, so the calendar loads again even if the
            // write fails.
            invalidateCalendar()
            learning.event = api.request(
                "${prefix}calendar${current?.let { "/${it.string("id")}" }.orEmpty()}",
                if (current == null) "POST" else "PATCH",
                payload,
            ) as JSONObject
            page = Page.EVENT; message = "Actividad guardada"; onSuccess()
        }
    }

    fun saveEventSeries(body: JSONObject, onSuccess: () -> Unit) {
        perform(true) {
            invalidateCalendar()
            val result = api.request("${prefix}calendar-series", "POST", body) as JSONObject
            val first = result.optJSONArray("events")?.optJSONObject(0)
                ?: error("La serie no tiene sesiones")
            // Opens the first created session.
            learning.event = api.request("${prefix}calendar/${first.string("id")}") as JSONObject
            learning.day = learning.event!!.string("day").take(10)
            page = Page.EVENT
            message = "${result.optInt("created")} sesiones programadas"
            onSuccess()
        }
    }

    fun completeEvent(teacher: String, onSuccess: () -> Unit) {
        perform(true) {
            val current = learning.event ?: return@perform
            invalidateCalendar()
            learning.event = api.request(
                "${prefix}calendar/${current.string("id")}/complete",
                "POST",
                json("revision" to current.optInt("revision"), "actual_teacher_id" to teacher),
            ) as JSONObject
            message = "Clase impartida registrada"; onSuccess()
        }
    }

    fun cancelEvent() = perform(true) {
        val current = learning.event ?: return@perform
        invalidateCalendar()
        learning.event = api.request(
            "${prefix}calendar/${current.string("id")}",
            "PATCH",
            json("revision" to current.optInt("revision"), "cancelled" to !current.optBoolean("cancelled")),
        ) as JSONObject
        message = "Actividad actualizada"
    }

    private suspend fun loadCommunications() {
        learningRoster()
        // The search text is URL-encoded; the student filter is added only when one is chosen.
        val query = URLEncoder.encode(learning.query, "UTF-8")
        val child = if (learning.studentId.isBlank()) "" else "&student_id=${learning.studentId}"
        val result = api.request("${prefix}communications?q=$query&offset=${learning.messageOffset}$child") as JSONObject
        learning.messages = items(result)
        learning.messageTotal = result.optInt("total")
    }

    fun searchCommunications(value: String) {
        if (!canNavigate()) return
        learning.query = value
        learning.messageOffset = 0
        refresh()
    }

    fun messagePage(delta: Int) {
        if (!canNavigate()) return
        // The offset is clamped at zero, with no upper bound: offset 20 with delta -50 gives 0.
        learning.messageOffset = (learning.messageOffset + delta).coerceAtLeast(0)
        refresh()
    }

    fun openCommunication(value: JSONObject) {
        if (!canNavigate()) return
        learning.message = value
        // Drafts open without a thread student; otherwise the current learning student is used.
        learning.threadStudentId = if (value.string("status") == "draft") "" else learning.studentId
        page = Page.COMMUNICATION
        perform { loadCommunication() }
    }

    private suspend fun loadCommunication() {
        val id = learning.message?.string("id") ?: return
        val thread = if (learning.threadStudentId.isBlank()) "" else "?student_id=${learning.threadStudentId}"
        val full = api.request("${prefix}communications/$id$thread") as JSONObject
        learning.message = full
        // The server's selected student becomes the thread, and learners then mark the
        // communication read for that student.
        learning.threadStudentId = full.string("selected_student_id")
        if (isLearner && learning.threadStudentId.isNotBlank()) {
            api.request("${prefix}communications/$id/read", "POST", json(
                "student_id" to learning.threadStudentId
            ))
        }
    }

    fun communicationThread(child: String) {
        if (!canNavigate()) return
        learning.threadStudentId = child
        perform { loadCommunication() }
    }

    // Updates the open communication when the ids match, otherwise creates a new one.
    fun saveCommunication(body: JSONObject, onSuccess: () -> Unit) = perform(true) {
        // The revision rule here matches saveEvent: a revision is added from the open
        // communication unless body already has one.
        val current = learning.message?.takeIf { it.string("id") == body.string("id") }
        val payload = JSONObject(body.toString())
        if (current != null) {
            payload.remove("id")
            if (!payload.has("revision")) payload.put("revision", current.optInt("revision"))
        }
        val path = if (current == null) "${prefix}communications" else
            "${prefix}communications/${current.string("id")}"
        val method = if (current == null) "POST" else "PATCH"
        learning.message = api.request(path, method, payload) as JSONObject
        // The thread student is cleared so the next load takes the server's selection.
        learning.threadStudentId = ""
        page = Page.COMMUNICATION
        message = "Borrador guardado"
        onSuccess()
    }

    fun publishCommunication() = perform(true) {
        val current = learning.message ?: return@perform
        learning.message = api.request("${prefix}communications/${current.string("id")}/publish", "POST", json()) as JSONObject
        learning.threadStudentId = ""
        // Reloads so the thread and read state match the published communication.
        loadCommunication()
        message = "Comunicado publicado"
    }

    fun toggleCommunicationReplies() = perform(true) {
        val current = learning.message ?: return@perform
        // Toggles allow_replies and sends the current revision.
        learning.message = api.request("${prefix}communications/${current.string("id")}", "PATCH", json(
            "revision" to current.optInt("revision"),
            "allow_replies" to !current.optBoolean("allow_replies")
        )) as JSONObject
        loadCommunication()
        message = "Permiso de respuestas actualizado"
    }

    /**
     * replyId is supplied by the caller and sent as the reply's id.
     */
    fun replyCommunication(body: String, replyId: String, onSuccess: () -> Unit) = perform(write = true) {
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
            // A 403 reloads the thread and shows the server's message instead of failing the job;
            // other failures are rethrown.
            if (error.status != 403) throw error
            loadCommunication()
            this.error = error.message
        }
    }

    private suspend fun loadPunctuality() {
        // The default range runs from the first of today's month ("yyyy-MM-" plus "01") to today.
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

    /**
     * Picks between the staff overview and a single student's yearly summary. A stale attendance
     * student is cleared. Learners, and everyone when there is no overview capability, default to
     * the first student. Staff with the overview capability and no student get the overview
     * filtered by year and the optional month and group. All other cases get the summary, or none
     * without a student.
     */
    internal suspend fun loadLearningAttendance() {
        learningRoster()
        if (learning.attendanceStudentId.isNotBlank() && students.none { it.string("id") == learning.attendanceStudentId }) learning.attendanceStudentId = ""
        if (isLearner && learning.attendanceStudentId.isBlank()) learning.attendanceStudentId = students.firstOrNull()?.string("id").orEmpty()
        if (!hasAttendanceOverview && learning.attendanceStudentId.isBlank()) learning.attendanceStudentId = students.firstOrNull()?.string("id").orEmpty()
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
        // Clearing the student sends staff with the overview capability back to the overview.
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
    ) {
        // Abandons a running read first. 401 and 403 failures reload the attendance data and show
        // the server's message; other failures are rethrown.
        if (!canNavigate()) return
        perform(write = true) {
            try {
                markLearningAttendanceBody(eventId, student, date, status, reason, revision, onSuccess)
            } catch (error: ApiFailure) {
                if (error.status !in listOf(401, 403)) throw error
                learning.overview = null
                loadLearningAttendance()
                this.error = error.message
            }
        }
    }

    /**
     * Built from the current prefix, so it is "/v1/schools//files/{id}" when no school is
     * selected.
     */
    fun endpointFile(id: String): String = "${prefix}files/$id"

    /**
     * at is the elapsedRealtime stamp of the load, compared with the 30 000 ms freshness limit.
     */
    private data class CalendarWindow(val at: Long, val events: List<JSONObject>)
}
