/*
 * Drives the attendance and punctuality screens through the Compose test rule as signed-in users,
 * and checks what each screen shows against what the service returns for the same query through
 * read. Each test signs in first, then moves on by taps or by direct controller calls. After every
 * step it waits until the controller's busy flag drops, and often until the UI is idle, before
 * asserting. Expected orders are built by sorting the service's JSON in the test, then compared
 * with the positions the lazy list gives each row key. The last test calls the controller directly
 * to reach the failure branches of markLearningAttendance.
 */
package com.belvirel.schools

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolApi
import com.belvirel.schools.data.items
import com.belvirel.schools.data.string
import com.belvirel.schools.ui.day
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Day movements, learning attendance and punctuality, then the marking rules of the controller. */
class AttendanceJobsTest : AppTest() {
    /** The page's list (keyed by the rows' ids) shows [rows] in this order. */
    private fun assertShownInOrder(tag: String, rows: List<JSONObject>) {
        // IndexForKey is the lazy list's semantics function from an item key to its position;
        // because the list is keyed by row id, it ranks each expected row by where the screen
        // placed it.
        val index = rule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.IndexForKey]
        // Sorting the expected rows by their on-screen index and comparing the names with the
        // expected order passes only when both orders agree; the stable sorts used by callers keep
        // the service's order among ties.
        assertEquals(rows.map { it.string("full_name") }, rows.sortedBy { index(it.string("id")) }.map { it.string("full_name") })
    }
    /** Picks a day in the open date picker (the month before is reached through its arrow) and confirms it. */
    private fun pickDate(date: LocalDate, today: LocalDate) {
        // The picker opens on today's month, so a date in an earlier month needs one tap on the
        // arrow; callers pass dates at most 7 days plus a weekend back, so at most one step is
        // needed.
        if (date.month != today.month) rule.onNodeWithContentDescription("Change to previous month").performClick()
        // The day is matched by a US English label of month name, day and year, as a substring of
        // either its text or its content description.
        val label = date.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
        rule.onNode(hasText(label, substring = true) or hasContentDescription(label, substring = true)).performClick()
        // Confirming changes the controller's date and starts a reload, so the helper waits for
        // busy to clear before returning.
        rule.onNodeWithText("Elegir").performClick(); waitFor { !c.busy }; rule.waitForIdle()
    }
    /**
     * Starts days back, then keeps stepping back while the day is Saturday or Sunday; for example,
     * from a Monday with days = 1 it tries Sunday, then Saturday, and returns the Friday.
     */
    private fun weekdayBefore(day: LocalDate, days: Long) = generateSequence(day.minusDays(days)) { it.minusDays(1) }.first { it.dayOfWeek !in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) }

    /**
     * A coordinator picks a school, opens its attendance for the previous weekday and checks every
     * record's names and late labels, then opens an entry signature as a shared PNG.
     */
    @Test fun theDayMovementsShowArrivalsPickupsAndOpenTheSignatures() {
        signIn(COORDINATOR, COORDINATOR_PASSWORD)
        rule.onNodeWithText("Moonbelly").performClick(); waitFor { c.page == Page.HOME && !c.busy }
        rule.onNodeWithTag("nav_SCHOOL").performClick(); waitFor { !c.busy }
        shown("Asistencia").performClick(); waitFor { c.page == Page.ATTENDANCE && !c.busy }
        // today comes from the controller, not the device clock, so the chosen date agrees with
        // the service's calendar.
        val today = LocalDate.parse(c.today); val date = weekdayBefore(today, 1)
        shown(day(c.today)).performClick(); pickDate(date, today)
        assertEquals(date.toString(), c.selectedDay)
        val rows = items(read("/v1/schools/$MOONBELLY/attendance?from=$date&to=$date", COORDINATOR, COORDINATOR_PASSWORD))
        // The seed for that day is expected to hold three records with at least one late arrival
        // or pickup, so the late-label checks below run at least once.
        assertEquals(3, rows.size); assertTrue(rows.any { it.optBoolean("entry_late") || it.optBoolean("exit_late") })
        rows.forEach { r ->
            shown(r.string("student_name")).assertExists(); if (r.string("entry_guardian_name").isNotBlank()) shown(r.string("entry_guardian_name")).assertExists()
            if (r.optBoolean("entry_late")) shown("Llegada fuera de horario · ${r.optInt("entry_delay_minutes")} min").assertExists()
            if (r.optBoolean("exit_late")) shown("Recogida fuera de horario · ${r.optInt("exit_delay_minutes")} min").assertExists()
        }
        // Several records may have this button; the first one is used.
        rule.onAllNodesWithText("Firma de entrada")[0].performScrollTo().performClick()
        // The view intent is started after the image is written, so the test waits until
        // Robolectric has recorded a started activity.
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "image/png", intent.action to intent.type)
        // The image is handed over as a content URI under the app's file authority, not as a file
        // path.
        assertEquals("content" to "com.belvirel.schools.files", intent.data!!.scheme to intent.data!!.authority)
        // The file is written into the cache directory under school-files and named after the
        // button's label; bytes 1 to 3 of a PNG signature read "PNG".
        val png = File(rule.activity.cacheDir, "school-files/Firma de entrada.png").readBytes()
        assertEquals("PNG", String(png, 1, 3))
    }

    /**
     * Staff sort and filter the yearly overview, open one student's history, mark a day as
     * justified and a class as late, then return to the overview.
     */
    @Test fun staffGoFromTheOverviewToAStudentsYearAndMarkADayAndAClass() {
        signIn(STAFF, STAFF_PASSWORD)
        // For staff the attendance page loads the overview, so the wait includes it as well as the
        // page and busy flag.
        rule.onNodeWithTag("nav_ATTENDANCE").performClick(); waitFor { c.page == Page.ATTENDANCE && c.learning.overview != null && !c.busy }
        rule.waitForIdle()
        val year = LocalDate.parse(c.today).year; val month = LocalDate.parse(c.today).monthValue
        // The query always carries the year; callers append month and group filters to it.
        fun overview(query: String) = items(read("/v1/schools/$ARBOLEDA/attendance-overview?year=$year$query", STAFF, STAFF_PASSWORD))
        // Most absences first, then by name from A to Z.
        val all = overview(""); val list = "attendance_summary_screen"
        assertShownInOrder(list, all.sortedByDescending { it.optInt("absent") })
        // After switching to name, tapping the direction chip leaves the list in ascending name
        // order, which the next assertion expects.
        choose("Ordenar por", "Nombre", form = false); shown("Mayor a menor").performClick(); rule.waitForIdle()
        // The expected order uses Spanish (Mexico) collation, so accented letters sort beside
        // their plain forms instead of after Z by code point.
        assertShownInOrder(list, all.sortedWith { a, b -> java.text.Collator.getInstance(Locale("es", "MX")).compare(a.string("full_name"), b.string("full_name")) })
        // This month and one group: only that group's students.
        choose("Periodo", DateTimeFormatter.ofPattern("MMMM", Locale("es", "MX")).format(LocalDate.parse(c.today)).replaceFirstChar { it.uppercase() }, form = false)
        choose("Grupo", "Kínder 3 A", form = false)
        val group = overview("&month=$month&group_id=50000000-0000-4000-8000-000000000001")
        // The controller keeps the month as its number in text and the group as its id.
        assertEquals(month.toString() to "50000000-0000-4000-8000-000000000001", c.learning.attendanceMonth to c.learning.attendanceGroup)
        group.forEach { shown(it.string("full_name")).assertExists() }
        // A student known not to belong to the chosen group must not be listed.
        shown("Mateo Garza Treviño").assertDoesNotExist()
        // One student's history, by month and by class (LearnStudentAction).
        val student = group.first(); val id = student.string("id")
        shown(student.string("full_name")).performClick(); waitFor { c.learning.summary != null && !c.busy }; rule.waitForIdle()
        shown("Por mes").assertExists(); shown("Justificadas y días sin registrar quedan fuera del porcentaje.").assertExists()
        shown("Registrar día").performClick()
        choose("Estado", "Justificada")
        // Saving a justified day with no reason is not accepted and the reason prompt is shown;
        // the reason is typed and the day saved again.
        field("Guardar").performScrollTo().performClick()
        field("Escribe el motivo de la justificación").assertExists()
        field("Motivo · opcional").performTextInput("Consulta médica")
        field("Guardar").performScrollTo().performClick(); waitFor { !c.busy && c.message == "Asistencia guardada" }
        fun summary() = read("/v1/schools/$ARBOLEDA/attendance-summary?student_id=$id&year=$year", STAFF, STAFF_PASSWORD) as JSONObject
        // months holds one array of day records per month; flattening them finds the record for
        // today.
        val day = summary().getJSONArray("months").items().flatMap { items(it) }.first { it.string("date") == c.today }
        assertEquals("justified" to "Consulta médica", day.string("status") to day.string("reason"))
        // The next save is followed by its own message, so the previous snackbar must be gone
        // first.
        waitFor { c.message == null } // the snackbar is gone
        shown("Por clase").performClick(); rule.waitForIdle()
        val lesson = summary().getJSONArray("classes").items().first()
        shown(lesson.string("title")).performClick(); rule.waitForIdle()
        shown("Actualizar registro").performScrollTo().performClick()
        choose("Estado", "Retardo")
        field("Guardar").performScrollTo().performClick(); waitFor { !c.busy }
        // A class record carries its calendar event id, so the mark is checked in that event's
        // attendance list.
        val event = items(lesson).first().string("event_id")
        val marked = (read("/v1/schools/$ARBOLEDA/calendar/$event", STAFF, STAFF_PASSWORD) as JSONObject).getJSONArray("attendance").items().first { it.string("student_id") == id }
        assertEquals("late", marked.string("status")); shown("Retardo").assertExists()
        // "Ver todos los alumnos" goes back to the overview.
        shown("Ver todos los alumnos").performClick(); waitFor { c.learning.overview != null && !c.busy }
        shown("Resumen de asistencia").assertExists()
    }

    /**
     * An administrator sets the start of the punctuality period and checks the student list and
     * the pickup people list in the chosen sort orders.
     */
    @Test fun punctualityTakesAPeriodAndListsStudentsOrPickupPeopleSorted() {
        signIn(ADMIN, ADMIN_PASSWORD)
        rule.onNodeWithTag("nav_SCHOOL").performClick(); waitFor { !c.busy }
        shown("Puntualidad").performClick(); waitFor { c.page == Page.PUNCTUALITY && !c.busy }
        // The start is a weekday at least 7 days back, so the picker may need one step into the
        // previous month.
        val today = LocalDate.parse(c.today); val from = weekdayBefore(today, 7)
        // The start button's label joins "Desde" and the formatted day with a line break.
        shown("Desde\n${day(c.punctualityFrom)}").performClick(); pickDate(from, today)
        assertEquals(from.toString() to c.today, c.punctualityFrom to c.punctualityTo)
        shown("Desde\n${day(from.toString())}").assertExists()
        fun rows(path: String) = items(read("/v1/schools/$ARBOLEDA/$path?from=$from&to=${c.today}", ADMIN, ADMIN_PASSWORD))
        choose("Ordenar por", "Llegadas tarde", form = false)
        assertShownInOrder("punctuality_screen", rows("punctuality").sortedByDescending { it.optInt("late_arrivals") })
        shown("Personas").performClick(); rule.waitForIdle()
        choose("Ordenar por", "Mayor demora", form = false); shown("Mayor a menor").performClick(); rule.waitForIdle()
        // After choosing longest delay, tapping the direction chip flips the list to ascending,
        // which is the order the expected rows are sorted in.
        assertShownInOrder("punctuality_screen", rows("pickup-people").sortedBy { it.optInt("longest_pickup_delay") })
    }

    /** markLearningAttendance: a refusal (401/403) reloads and shows the service's message; any other failure goes to perform. */
    @Test fun markingRulesOfTheController() {
        signIn(STAFF, STAFF_PASSWORD)
        open(Page.ATTENDANCE)
        val mateo = "30000000-0000-4000-8000-000000000001"
        // Calling the controller directly opens the student's summary without going through the
        // list.
        rule.runOnUiThread { c.learningStudent(mateo) }; waitFor { c.learning.summary != null && !c.busy }
        val tomorrow = LocalDate.parse(c.today).plusDays(1).toString()
        // A day after today is refused; the page and the open student stay as they were.
        rule.runOnUiThread { c.markLearningAttendance(mateo, tomorrow, "present", "", 0, null) {} }; waitFor { !c.busy }
        assertEquals("No se puede registrar asistencia de un día futuro", c.error)
        assertEquals(Page.ATTENDANCE to mateo, c.page to c.learning.attendanceStudentId)
        // attendancePeriod clears the student: staff are back on the overview of that month.
        rule.runOnUiThread { c.attendancePeriod("11", "") }; waitFor { c.learning.overview != null && !c.busy }
        assertEquals("" to "11", c.learning.attendanceStudentId to c.learning.overview!!.string("month"))
        // 401: the session ended on the service; the reload fails too and the app signs out with its message.
        runBlocking { SchoolApi().apply { token = c.api.token }.request("/v1/auth/logout", "POST", JSONObject()) }
        rule.runOnUiThread { c.markLearningAttendance(mateo, c.today, "present", "", 1, null) {} }; waitFor { !c.busy }
        assertEquals(Page.LOGIN to "Tu sesión terminó. Vuelve a entrar.", c.page to c.error)
        // 403: a learner's mark is refused; the page stays, the summary is reloaded and the message shown.
        rule.onNodeWithTag("login_identifier").performTextInput(PARENT); rule.onNodeWithTag("login_password").performTextInput(PARENT_PASSWORD)
        // After the forced sign-out the login screen is already showing, so the fields are filled
        // without passing through the welcome screen.
        rule.onNodeWithTag("login_submit").performScrollTo().performClick(); waitFor { c.page == Page.HOME && !c.busy }
        open(Page.ATTENDANCE); waitFor { c.learning.summary != null }
        val before = c.learning.summary
        rule.runOnUiThread { c.markLearningAttendance(mateo, c.today, "absent", "", 1, null) {} }; waitFor { !c.busy }
        assertEquals(Page.ATTENDANCE to "Esta acción es solo para el personal de la escuela", c.page to c.error)
        // The identity check proves the summary object was replaced by a reload, not merely left
        // equal.
        assertTrue(c.learning.summary !== before); assertNotNull(c.school)
        shown("Esta acción es solo para el personal de la escuela").assertExists()
        // The learner's own view steps through the years: the year before has no records.
        rule.onNodeWithContentDescription("Año anterior").performClick(); waitFor { c.learning.summary != null && !c.busy }
        // The learner's own summary steps back one year; that year has no records in the seed.
        assertEquals(LocalDate.parse(c.today).year - 1, c.learning.summary!!.optInt("year")); shown("Sin registros en este año.").assertExists()
    }
}
