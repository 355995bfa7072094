package com.belvirel.schools.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    var api: SchoolApi = SchoolApi(application)
        private set

    /**
     * Chooses which data to reload for the current page and runs the matching loads.
     */
    fun refresh() {
        // Consultation mode takes precedence over the current page whenever a school is set.
        if (isConsultation && school != null) {
            perform { loadConsultation() }
        } else if (school == null) {
            // With no school chosen, nothing loads until a user exists.
            if (user != null) perform { loadSchools() }
        } else perform {
            when (page) {
                Page.HOME -> reloadHome()
                Page.STUDENTS -> {
                    students = items(api.request("${prefix}students"))
                    groups = items(api.request("${prefix}groups"))
                }
                // Without an open detail there is no student id, so nothing reloads.
                Page.STUDENT -> detail?.let { loadStudent(string(it, "id")) }
                Page.ACTIVITY -> {
                    activity = items(api.request("${prefix}activity"))
                    // Learners get activity only, not the student list.
                    if (!isLearner)
                        students = items(api.request("${prefix}students"))
                }
                Page.GROUPS, Page.GROUP -> {
                    groups = items(api.request("${prefix}groups"))
                    students = items(api.request("${prefix}students"))
                    // Employees are fetched only for admins.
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
                // Reparsing the string gives a new object, so the settings land in a fresh
                // bootstrap and the old instance is left unmodified.
                Page.SETTINGS -> bootstrap = JSONObject(bootstrap.toString())
                    .put("settings", api.request("${prefix}settings"))
                else -> Unit
            }
        }
    }

}
