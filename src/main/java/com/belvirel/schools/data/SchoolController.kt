package com.belvirel.schools.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    var api: SchoolApi = AppDependencies.apiFactory(); private set
    val vault = SessionVault(application)
    val learning: LearningState = LearningState()
    val preferences: SharedPreferences = application.getSharedPreferences("metis-preferences", Context.MODE_PRIVATE)

    var page by mutableStateOf(Page.WELCOME); internal set
    var user by mutableStateOf<JSONObject?>(null); private set
    var canResetPassword by mutableStateOf(false); private set
    var schools by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var school by mutableStateOf<JSONObject?>(null); private set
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
    var punctualityFrom by mutableStateOf(""); private set
    var punctualityTo by mutableStateOf(""); private set
    var employees by mutableStateOf<List<JSONObject>>(emptyList()); internal set
    var users by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var guardians by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var changes by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var dashboard by mutableStateOf(JSONObject()); private set
    var busy by mutableStateOf(false); internal set
    var writing by mutableStateOf(false); internal set
    /**
     * Reads the same "biometric" preference that init checks to decide whether to start locked.
     */
    var biometricEnabled by mutableStateOf(preferences.getBoolean("biometric", false)); private set
    var error by mutableStateOf<String?>(null); internal set
    var message by mutableStateOf<String?>(null); internal set
    var selectedDay by mutableStateOf(LocalDate.now().toString()); private set
    /**
     * The first seven characters of an ISO date are its year and month, yyyy-MM.
     */
    var selectedMonth by mutableStateOf(LocalDate.now().toString().take(7)); private set
    var selectedGroup by mutableStateOf<JSONObject?>(null); private set
    var consultation by mutableStateOf(JSONObject()); private set
    var pendingMagic: String? = null; private set
    private var load: Job? = null
    private var calendarLoad: Job? = null
    private var calendarGeneration = 0
    internal var generation = 0
    internal var rosterAt = 0L
    internal var teachersAt = 0L
    internal var pendingNotification: Triple<String, String, String>? = null
    private val calendarCache = LinkedHashMap<String, CalendarWindow>()
    private val calendarRequests = mutableMapOf<String, Deferred<List<JSONObject>>>()

    init {
        // With biometrics on and a stored session, the app opens locked and restores nothing yet;
        // otherwise any saved session is restored at once.
        if (preferences.getBoolean("biometric", false) && vault.hasSession()) page = Page.LOCKED
        else vault.read()?.let(::restore)
    }

    // Cache key: user, school, month and the current learning filters.
    private fun calendarKey(date: LocalDate): String =
        listOf(userId, schoolId, date.toString().take(7), learning.studentId, learning.groupId, learning.teacherId)
            .joinToString(":")

    /**
     * Drops cached windows and cancels outstanding month requests, but unlike resetCalendar leaves
     * calendarLoad and the generation counter as they are.
     */
    internal fun invalidateCalendar() {
        calendarCache.clear()
        // Cancelled before clearing so no request is left running without an entry.
        calendarRequests.values.forEach { it.cancel() }
        calendarRequests.clear()
    }

    private fun resetCalendar() {
        // The counter changes on every reset, so any generation value captured before it no longer
        // matches.
        calendarGeneration++
        calendarLoad?.cancel()
        calendarLoad = null
        calendarRequests.values.forEach { it.cancel() }
        calendarRequests.clear()
        calendarCache.clear()
        // The roster and teacher stamps return to 0 together with the calendar state, so none of
        // it outlives a reset.
        rosterAt = 0L
        teachersAt = 0L
    }
}
