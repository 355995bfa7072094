package com.belvirel.schools.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    private var api = SchoolApi()

    private suspend fun loadConsultation() {
        dashboard = api.request("${prefix}dashboard") as JSONObject
        consultation = api.request("${prefix}consultation/tuition?month=$selectedMonth") as JSONObject
    }

    fun consultationMonth(value: String) {
        // Only YYYY-MM values with years 2000–2099 and months 01–12 are accepted; anything else,
        // or a call outside consultation mode, leaves the month unchanged and triggers no refresh.
        if (isConsultation && Regex("20[0-9]{2}-(0[1-9]|1[0-2])").matches(value)) {
            selectedMonth = value
            refresh()
        }
    }

    private suspend fun reloadHome() {
        // Consultation mode loads only the dashboard and consultation tuition; students, groups
        // and activity stay as they were.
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
        // The list item is shown until loadStudent replaces it with the full record.
        detail = value
        page = Page.STUDENT
        perform { loadStudent(string(value, "id")) }
    }

    internal suspend fun loadStudent(id: String) {
        detail = api.request("${prefix}students/$id") as JSONObject
        notes = items(api.request("${prefix}students/$id/notes"))
        // Attendance of the last 90 days up to today
        attendance = items(api.request("${prefix}attendance?student_id=$id&from=${LocalDate.parse(today).minusDays(90)}&to=$today"))
        if (isAdmin || isLearner) {
            tuition = items(api.request("${prefix}tuition?month=$selectedMonth&student_id=$id"))
            payments = items(api.request("${prefix}payments?student_id=$id"))
        }
        changes = items(api.request("${prefix}changes?student_id=$id"))
    }

    fun selectGroup(group: JSONObject) {
        selectedGroup = group
        page = Page.GROUP
        refresh()
    }

    fun setDay(day: String) { selectedDay = day; refresh() }
    fun setMonth(month: String) { selectedMonth = month; refresh() }

    private suspend fun loadAttendance() {
        if (hasLearning) loadLearningAttendance()
        attendance = items(api.request("${prefix}attendance?from=$selectedDay&to=$selectedDay"))
    }

}
