/*
 * Drives the calendar and communications screens as an administrator or a parent, and checks the
 * screens, the controller's state and the service's stored records against each other. Small
 * helpers wrap every interaction: they dismiss any snackbar, scroll lazy lists until a node is
 * composed, click or type, then settle by waiting for both the controller's busy flag and its
 * calendar loading flag. Service data is read or created through separate API clients, so checks
 * bypass the controller's caches. The window-cache test posts events before signing in and moves
 * the main looper clock past the cache lifetime to see a reload.
 */
package com.belvirel.schools

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolApi
import com.belvirel.schools.data.items
import com.belvirel.schools.data.json
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

class CalendarCommunicationsTest : AppTest() {
    /**
     * Prefix for the first school's endpoints; it ends with a slash, so callers append paths like
     * "calendar" directly.
     */
    private val s = "/v1/schools/$ARBOLEDA/"

    /** Brings a node of a lazy list into the composition (scrolls to it) when it is not there yet. */
    private fun see(text: String) = rule.onNodeWithText(text).also { if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)) }
    /**
     * Any snackbar is dismissed first; scrolling is wrapped in runCatching because a node outside
     * a scrollable container cannot be scrolled to.
     */
    private fun click(text: String) { rule.runOnUiThread { c.dismissMessage() }; see(text).apply { runCatching { performScrollTo() } }.performClick(); settle() }
    /**
     * Calendar loads are tracked by their own flag, separate from busy, so both must be clear
     * before the screen is treated as settled.
     */
    private fun settle() { rule.waitForIdle(); waitFor { !c.busy && !c.learning.calendarLoading }; rule.waitForIdle() }
    /**
     * The label's text may appear on more than one node, so only the editable node carrying it is
     * used; an empty text just clears the field.
     */
    private fun type(label: String, text: String) = see(label).let { rule.onNode(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) } }
    /** Opens a dropdown by its shown value and picks a choice (the menu is the last window). */
    private fun pick(shown: String, choice: String) { rule.onAllNodesWithText(shown).onLast().apply { runCatching { performScrollTo() } }.performClick(); rule.waitForIdle(); rule.onAllNodesWithText(choice).onLast().apply { runCatching { performScrollTo() } }.performClick(); settle() }
    private fun events(from: LocalDate, to: LocalDate) = items(read("${s}calendar?from=$from&to=$to", ADMIN, ADMIN_PASSWORD))
    /**
     * Only the clickable node with the label is used, since the same word may also appear as plain
     * text.
     */
    private fun tab(label: String) { rule.onNode(hasText(label) and hasClickAction()).performClick(); settle() }

    /**
     * Navigates the month and week views, edits, marks, records and cancels one event, creates a
     * single activity and a weekly series, filters the agenda, and finally checks the day view.
     */
    @Test fun calendarEventsSeriesFiltersAndDayView() {
        signIn(ADMIN, ADMIN_PASSWORD)
        tab("Agenda")
        val today = LocalDate.parse(c.today)
        assertEquals(Page.CALENDAR, c.page)
        // Previous, next and today in the month view.
        click("Mes"); rule.onNodeWithContentDescription("Periodo anterior").performClick(); settle()
        assertEquals(today.minusMonths(1).toString(), c.learning.day)
        // "Hoy" resets to today first, so one step forward gives today plus one month.
        rule.onNodeWithText("Hoy").performClick(); rule.onNodeWithContentDescription("Periodo siguiente").performClick(); settle()
        assertEquals(today.plusMonths(1).toString(), c.learning.day)
        rule.onNodeWithText("Hoy").performClick(); settle()
        // The week holding the seed's one-off "Simulacro de sismo" (8 days ago), then open it.
        click("Semana")
        // The number of steps is the count of weeks between the Monday of the week 8 days ago and
        // this week's Monday; if today is a Monday, 8 days ago is a Sunday whose week starts 14
        // days back, so two steps.
        repeat(ChronoUnit.WEEKS.between(today.minusDays(8).with(DayOfWeek.MONDAY), today.with(DayOfWeek.MONDAY)).toInt()) { rule.onNodeWithContentDescription("Periodo anterior").performClick(); settle() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Simulacro de sismo"))
        rule.onNodeWithText("Simulacro de sismo").performClick(); settle()
        // The controller's error is the assertion message, so a failed open reports why.
        assertEquals(c.error, Page.EVENT, c.page)
        val id = c.learning.event!!.getString("id")
        // Edit it.
        click("Editar actividad"); type("Título", "Simulacro de sismo general"); click("Guardar")
        see("Simulacro de sismo general").assertExists()
        // Mark the first student's attendance to it (calendar/{id}/attendance).
        rule.runOnUiThread { c.dismissMessage() }; rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Registrar asistencia")); rule.onAllNodesWithText("Registrar asistencia")[0].performClick(); rule.waitForIdle(); click("Guardar")
        // Record it as given by another teacher than planned.
        click("Registrar clase impartida"); rule.onNode(hasText("Docente que la impartió") and hasClickAction()).performClick(); rule.waitForIdle()
        // The teacher list is a menu, so the last node with that name is the menu item.
        rule.onAllNodesWithText("Paola Méndez Ochoa").onLast().performClick(); click("Registrar")
        see("Paola Méndez Ochoa").assertExists()
        click("Cancelar actividad")
        // Cancelling is checked through the service: the edited title, the recorded class, the
        // chosen teacher and the attendance mark are all stored.
        val cancelled = read("${s}calendar/$id", ADMIN, ADMIN_PASSWORD) as JSONObject
        assertEquals("Simulacro de sismo general", cancelled.getString("title"))
        assertTrue(cancelled.getBoolean("cancelled") && cancelled.getBoolean("completed"))
        assertEquals("60000000-0000-4000-8000-000000000003", cancelled.getString("actual_teacher_id"))
        assertEquals("present", cancelled.getJSONArray("attendance").getJSONObject(0).getString("status"))
        click("Restaurar actividad")
        assertFalse((read("${s}calendar/$id", ADMIN, ADMIN_PASSWORD) as JSONObject).getBoolean("cancelled"))

        // A new activity, then a weekly series from the shown day (8 days ago) through today.
        open(Page.CALENDAR)
        rule.onNodeWithContentDescription("Nueva actividad").performClick(); rule.waitForIdle()
        type("Título", "Taller de lectura"); click("Guardar")
        assertEquals(Page.EVENT, c.page)
        open(Page.CALENDAR)
        rule.onNodeWithContentDescription("Nueva actividad").performClick(); rule.waitForIdle()
        type("Título", "Club de ajedrez"); pick("No se repite", "Cada semana")
        // The only buttons with neither text nor description are date buttons; the last one opens
        // a picker that is confirmed with the day it already shows.
        rule.onAllNodes(SemanticsMatcher("date button") { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() && it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty() }).onLast().performScrollTo().performClick()
        rule.waitForIdle(); click("Elegir"); click("Guardar")
        // A weekly series starting 8 days ago that stops at today has two sessions, on days 8 and
        // 1 before today; the next one, 6 days ahead, is past the end.
        assertEquals("2 sesiones programadas", c.message)
        val stored = events(today.minusDays(8), today)
        assertEquals(1, stored.count { it.getString("title") == "Taller de lectura" && it.getString("day") == today.minusDays(8).toString() })
        // The service returns the series' sessions in date order.
        assertEquals(listOf(today.minusDays(8).toString(), today.minusDays(1).toString()), stored.filter { it.getString("title") == "Club de ajedrez" }.map { it.getString("day") })

        // Filters by group, teacher and student ("Filtrar agenda").
        open(Page.CALENDAR); c.dismissMessage(); rule.waitForIdle()
        rule.onNodeWithContentDescription("Filtrar agenda").performClick(); rule.waitForIdle()
        pick("Todos los grupos", "Primero B")
        // Filtering by group leaves only events of one group id.
        assertTrue(c.learning.events.isNotEmpty() && c.learning.events.all { it.getString("group_id") == "50000000-0000-4000-8000-000000000002" })
        pick("Todos los docentes", "Andrés Salinas Ruiz")
        // A teacher filter keeps events where the teacher is either planned or actual.
        assertTrue(c.learning.events.all { "60000000-0000-4000-8000-000000000002" in listOf(it.getString("teacher_id"), it.getString("actual_teacher_id")) })
        // Both filters are reset before filtering by student, so the student filter alone decides
        // the list.
        pick("Andrés Salinas Ruiz", "Todos los docentes"); pick("Primero B", "Todos los grupos"); pick("Todos los alumnos", "Sofía Garza Treviño")
        // The student filter keeps events with no group plus those of a single group.
        assertTrue(c.learning.events.any { it.getString("group_id").isEmpty() } && c.learning.events.all { it.getString("group_id") in listOf("", "50000000-0000-4000-8000-000000000001") })
        click("Listo")

        // Day view (the grid by teacher) last: its clock never lets the screen settle.
        rule.mainClock.autoAdvance = false
        // With automatic advance off, time moves only by hand; one second lets the day view
        // compose, and waitFor polls the loading flag instead of waiting for idle.
        rule.onNodeWithText("Día").performClick(); rule.mainClock.advanceTimeBy(1_000)
        waitFor { !c.learning.calendarLoading }
        see("Sin docente").assertExists(); see("Lucía Treviño Garza").assertExists()
        // Every event of the shown day has its title on the grid at least once.
        c.learning.events.filter { it.getString("day") == c.learning.day }.forEach { rule.onAllNodesWithText(it.getString("title"))[0].assertExists() }
    }

    /** The window is the Monday on or before the 1st plus 42 days; a window is reused for 30 s; the next month is prefetched; saveEvent edits by id. */
    @Test fun calendarWindowCacheAndEventEdits() {
        // The window edges are computed in the America/Monterrey zone, not the JVM default.
        val today = LocalDate.now(ZoneId.of("America/Monterrey"))
        val first = today.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Four events are posted before sign-in: on the window's first day, on day 41 (its last
        // day), one day before it and on day 42 (just past it).
        mapOf("Borde inicio" to first, "Borde fin" to first.plusDays(41), "Fuera antes" to first.minusDays(1), "Fuera después" to first.plusDays(42)).forEach { (t, d) -> post(t, d) }
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.CALENDAR); settle()
        val titles = { c.learning.events.map { it.getString("title") } }
        assertTrue(titles().containsAll(listOf("Borde inicio", "Borde fin")) && "Fuera antes" !in titles() && "Fuera después" !in titles())
        // About three seconds of real time let the prefetch of neighbouring months finish before
        // new events are posted.
        repeat(10) { Thread.sleep(300); rule.waitForIdle() } // the neighbour months' prefetch
        post("Tardía", today); post("Próximo mes", today.plusMonths(1).withDayOfMonth(15))
        // Switching to the month view reuses the cached window, so an event posted after the load
        // is not seen yet.
        rule.runOnUiThread { c.calendarView("month") }; settle()
        assertFalse("Tardía" in titles())
        // The next month was prefetched earlier, so its window also comes from the cache without
        // the new event.
        rule.runOnUiThread { c.learningDay(today.plusMonths(1).withDayOfMonth(15).toString()) }; settle()
        assertFalse("Próximo mes" in titles())
        // Moving the main looper's clock 31 seconds ahead makes the cached windows older than
        // their 30 second lifetime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        rule.runOnUiThread { c.learningDay(today.toString()) }; settle()
        assertTrue("Tardía" in titles())

        // With an event open, a body without its id creates another; with its id and a stale revision it is refused.
        val event = c.learning.events.first { it.getString("title") == "Tardía" }
        rule.runOnUiThread { c.openEvent(event) }; settle()
        // Even with an event open, a body without an id creates a new event, which becomes the
        // open one.
        rule.runOnUiThread { c.saveEvent(json("title" to "Copia", "day" to today.toString(), "start_time" to "10:00", "end_time" to "11:00")) {} }; settle()
        assertNotEquals(event.getString("id"), c.learning.event!!.getString("id"))
        // Revision 0 is stale for the new event, so the service refuses the edit and an error is
        // set.
        rule.runOnUiThread { c.saveEvent(json("id" to c.learning.event!!.getString("id"), "title" to "Copia 2", "revision" to 0)) {} }; settle()
        assertTrue(c.error, c.error!!.isNotBlank())
        // Without a revision the edit is accepted and the event moves to revision 2; the count
        // below shows it was edited, not copied.
        rule.runOnUiThread { c.saveEvent(json("id" to c.learning.event!!.getString("id"), "title" to "Copia 2")) {} }; settle()
        assertEquals(2, c.learning.event!!.getInt("revision"))
        assertEquals(1, events(today, today).count { it.getString("title") == "Copia 2" })
    }

    /**
     * Each call signs in anew through a separate client, so these helpers work before the app has
     * signed in.
     */
    private fun login() = (runBlocking { SchoolApi().request("/v1/auth/login", "POST", json("identifier" to ADMIN, "password" to ADMIN_PASSWORD)) } as JSONObject).getString("token")
    private fun post(title: String, day: LocalDate) = runBlocking { SchoolApi().also { it.token = login() }.request("${s}calendar", "POST", json("title" to title, "day" to day.toString(), "start_time" to "08:00", "end_time" to "09:00")) }

    /**
     * A parent pages, searches and filters messages by child, then opens an unread notice, which
     * becomes read, and replies to it.
     */
    @Test fun learnerCommunicationsSearchPagingUnreadAndReply() {
        signIn(PARENT, PARENT_PASSWORD)
        tab("Mensajes")
        val total = c.learning.messageTotal
        // Pages hold 10 messages; the second page ending at the total implies at most 20 messages.
        assertTrue(total > 10); see("1–10 de $total").assertExists()
        click("Siguiente"); see("11–$total de $total").assertExists()
        click("Anterior"); assertEquals(0, c.learning.messageOffset)
        // A step before the first page keeps the offset at 0.
        rule.runOnUiThread { c.messagePage(-20) }; settle(); assertEquals(0, c.learning.messageOffset)
        // The query has no accent yet matches an accented title.
        type("Buscar mensaje", "vacunacion"); rule.onNodeWithContentDescription("Buscar").performClick(); settle()
        assertEquals(listOf("Campaña de vacunación"), c.learning.messages.map { it.getString("title") })
        type("Buscar mensaje", ""); rule.onNodeWithContentDescription("Buscar").performClick(); settle()
        // The child filter: Sofía (Kínder 3 A) gets no Primero B notices.
        pick("Mateo Garza Treviño", "Sofía Garza Treviño")
        assertTrue(c.learning.messages.none { it.getString("title") == "Tarea de matemáticas" })
        val sofia = "30000000-0000-4000-8000-000000000002"
        // A closure re-reads the service each call, so it can show unread before the notice is
        // opened and read after.
        val unread = { items(read("${s}communications?q=&offset=0&student_id=$sofia", PARENT, PARENT_PASSWORD)).first { it.getString("title") == "Vacaciones de invierno" }.getBoolean("unread") }
        assertTrue(unread())
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Vacaciones de invierno")); click("Vacaciones de invierno")
        assertEquals(Page.COMMUNICATION, c.page)
        assertFalse(unread())
        type("Tu respuesta", "Sofía irá con su abuela."); click("Enviar respuesta")
        see("Sofía irá con su abuela.").assertExists()
        // The reply is checked through the administrator's view of the thread for the same child.
        val thread = read("${s}communications/80000000-0000-4000-8000-000000000004?student_id=$sofia", ADMIN, ADMIN_PASSWORD) as JSONObject
        assertEquals(listOf("Sofía irá con su abuela."), items(thread.getJSONArray("replies")).map { it.getString("body") })
    }

    /**
     * Staff save a draft, edit it, are refused on a stale revision, publish it, and switch replies
     * on and off.
     */
    @Test fun staffDraftPublishAndReplies() {
        signIn(ADMIN, ADMIN_PASSWORD)
        tab("Mensajes")
        click("Nuevo"); type("Título", "Excursión"); type("Mensaje", "Salimos a las 8."); click("Guardar borrador")
        see("Borrador. Agrega los archivos antes de publicarlo; todavía no es visible para las familias.").assertExists()
        val id = c.learning.message!!.getString("id")
        val stored = { read("${s}communications/$id", ADMIN, ADMIN_PASSWORD) as JSONObject }
        assertEquals("draft", stored().getString("status"))
        // Editing the open draft patches it (same id, next revision); a stale revision is refused.
        click("Editar"); type("Título", "Excursión al parque"); click("Guardar borrador")
        // Editing keeps the id and moves the stored revision to 2.
        assertEquals(id, c.learning.message!!.getString("id")); assertEquals(2, stored().getInt("revision"))
        // Revision 1 is now stale, so the save is refused and the stored title keeps the earlier
        // edit.
        rule.runOnUiThread { c.saveCommunication(json("id" to id, "title" to "Otra", "revision" to 1)) {} }; settle()
        assertTrue(c.error != null && stored().getString("title") == "Excursión al parque")
        // The error snackbar is dismissed so it does not cover the publish button.
        rule.runOnUiThread { c.dismissMessage() }; rule.waitForIdle()
        click("Publicar")
        assertEquals("published", stored().getString("status"))
        click("Permitir respuestas"); assertTrue(stored().getBoolean("allow_replies"))
        click("Detener respuestas"); assertFalse(stored().getBoolean("allow_replies"))
        // With replies stopped, the notice tells readers staff have not enabled them.
        see("El personal no ha habilitado respuestas para este comunicado.").assertExists()
    }
}
