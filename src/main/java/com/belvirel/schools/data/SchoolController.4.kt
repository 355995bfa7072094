package com.belvirel.schools.data

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    internal var generation = 0
    private var load: Job? = null
    var pendingMagic: String? = null
        private set
    internal var pendingNotification: Triple<String, String, String>? = null
    private val learning = LearningState()
    private lateinit var vault: SessionVault
    private lateinit var preferences: SharedPreferences
    lateinit var api: SchoolApi
        private set

    fun consumeMagic(password: String?) = perform {
        val token = pendingMagic ?: return@perform
        try {
            val body = if (password == null) json("token" to token) else json("token" to token, "password" to password)
            val value = api.request("/v1/auth/magic/consume", "POST", body) as JSONObject
            // Cleared only after the request succeeds, so a rejected attempt leaves the token
            // available for a retry.
            pendingMagic = null
            if (value.optBoolean("requires_login")) {
                clear()
                page = Page.LOGIN
                message = value.string("message")
                return@perform
            }
            accept(value)
        } catch (failure: ApiFailure) {
            // A 422 keeps the token pending and moves to activation so the same link can be
            // retried with a password; any other failure is rethrown.
            if (failure.status != 422) throw failure
            page = Page.ACTIVATE
            error = null
        }
    }

    private suspend fun accept(value: JSONObject) {
        // Stops updates and clears the previous school's data before the new token is stored, so
        // nothing from an earlier session carries over.
        SchoolUpdates.cancel(getApplication())
        clearSchool()
        schools = emptyList(); user = null; page = Page.SCHOOLS
        api.token = value.string("token"); vault.save(api.token)
        user = value.getJSONObject("user")
        canResetPassword = value.optBoolean("can_reset_password")
        loadSchools()
    }

    fun restore(raw: String) = perform {
        // Set before calling /v1/me so that request is sent with the stored token.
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
        load?.cancel(); generation++; clearSchool()
        user = null; api.token = ""; page = Page.LOCKED; busy = false
    }

    fun biometric(enabled: Boolean) {
        biometricEnabled = enabled; preferences.edit().putBoolean("biometric", enabled).apply()
        message = if (enabled) "Desbloqueo biométrico activado" else "Desbloqueo biométrico desactivado"
    }

    private suspend fun loadSchools() {
        schools = api.request("/v1/me/schools").items()
        // A single school is opened directly; with zero or several, the picker is shown.
        if (schools.size == 1) selectSchoolInternal(schools.first()) else page = Page.SCHOOLS
    }

    fun chooseSchool(value: JSONObject) {
        // Switching is ignored while a write is in progress.
        if (writing) return
        load?.cancel(); generation++; busy = false; clearSchool()
        perform { selectSchoolInternal(value) }
    }

    private suspend fun selectSchoolInternal(value: JSONObject) {
        school = value; bootstrap = api.request("${prefix}bootstrap") as JSONObject
        // take(7) keeps the year-month prefix when today is a yyyy-MM-dd string.
        selectedDay = today; selectedMonth = today.take(7); page = Page.HOME; reloadHome()
    }

    fun switchSchool() {
        if (writing) return
        load?.cancel(); generation++; busy = false; clearSchool(); page = Page.SCHOOLS
    }

    /**
     * Also deletes cached school files and camera captures from the cache directory.
     */
    internal fun clearSchool() { consultation = JSONObject(); resetCalendar(); punctuality = emptyList(); pickupPeople = emptyList(); punctualityFrom = ""; punctualityTo = ""; learning.clear(); school = null; bootstrap = JSONObject(); students = emptyList(); groups = emptyList(); detail = null; notes = emptyList(); attendance = emptyList(); tuition = emptyList(); payments = emptyList(); activity = emptyList(); employees = emptyList(); users = emptyList(); guardians = emptyList(); changes = emptyList(); dashboard = JSONObject(); selectedGroup = null; getApplication<Application>().cacheDir.resolve("school-files").deleteRecursively(); getApplication<Application>().cacheDir.resolve("camera").deleteRecursively() }

    internal fun clear() { pendingNotification = null; generation++; busy = false; writing = false; SchoolUpdates.cancel(getApplication()); vault.clear(); api.token = ""; user = null; schools = emptyList(); clearSchool() }

    /**
     * The finally block clears local state even when the logout request fails.
     */
    fun logout() = perform(write = true) { try { api.request("/v1/auth/logout", "POST", json()) } finally { clear(); page = Page.WELCOME } }
}
