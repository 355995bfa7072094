/*
 * Renders the learning pages in Jetpack Compose: a student's attendance history with a marking
 * form, a calendar with month, week and day views plus event editing, an event detail page, and
 * the communications list and message thread. Each screen reads its state from SchoolController,
 * mostly from c.learning, and sends user actions back through controller calls such as
 * learningDay, markLearningAttendance or saveEvent, then redraws from the updated state. Whether a
 * dialog is open is remembered locally. The forms build on RecordForm, whose save callback
 * receives the edited fields as a JSONObject and passes a close lambda to the controller as its
 * completion. MarkForm is shared by the attendance and event screens through a
 * MutableState<JSONObject?>: setting it opens the form and clearing it closes it.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.items
import com.belvirel.schools.data.json
import com.belvirel.schools.data.string

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.UUID

import org.json.JSONObject

/**
 * Pairs each status key stored in records with its Spanish label. The list order is also the order
 * of the choices in MarkForm's status picker.
 */
private val statuses = listOf("present" to "Presente", "late" to "Retardo", "absent" to "Falta", "justified" to "Justificada")

/**
 * Finds the label for a status key. A blank or unknown key gives "Sin registro", e.g. "late" gives
 * "Retardo" and "" gives "Sin registro".
 */
private fun statusLabel(value: String) = statuses.firstOrNull { it.first == value }?.second ?: "Sin registro"

/**
 * Formats the date with the mx locale, then upper-cases only the first character, so a month or
 * weekday name that the pattern puts first starts with a capital.
 */
private fun format(date: LocalDate, pattern: String) = date.format(DateTimeFormatter.ofPattern(pattern, mx)).replaceFirstChar { it.uppercase(mx) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LearningPicker(label: String, value: String, choices: List<Pair<String, String>>, enabled: Boolean = true, onChange: (String) -> Unit) {
    // Each picker instance keeps its own open state.
    var expanded by remember { mutableStateOf(false) }
    // Open requests pass only while enabled, so a disabled picker never opens. A close request
    // always passes, because enabled && false is false.
    ExposedDropdownMenuBox(expanded, { expanded = enabled && it }) {
        // Shows the label of the current key, or an empty field when no choice has that key. The
        // field is read-only and its onValueChange does nothing, so the menu is the only way to
        // change the value. menuAnchor places the menu under the field.
        OutlinedTextField(choices.firstOrNull { it.first == value }?.second.orEmpty(), {}, Modifier.menuAnchor().fillMaxWidth(), enabled = enabled, readOnly = true, singleLine = true, label = { Text(label) }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) }, shape = RoundedCornerShape(14.dp))
        // Choosing an item always closes the menu, but onChange runs only for a different key, so
        // picking the choice already shown makes no controller call.
        ExposedDropdownMenu(expanded, { expanded = false }) { choices.forEach { (key, text) -> DropdownMenuItem({ Text(text) }, { expanded = false; if (key != value) onChange(key) }) } }
    }
}

/** The student the learning pages show; on the attendance page it is the attendance student. [all] offers "every student" (""). */
@Composable
fun PupilSelector(c: SchoolController, all: Boolean) {
    // On the attendance page the selector edits attendanceStudentId; on every other page it edits
    // studentId.
    val value = if (c.page == Page.ATTENDANCE) c.learning.attendanceStudentId else c.learning.studentId
    // Each student is offered by id with full_name as the label, after the blank option when it is
    // requested. The picker is disabled while the controller is busy, and any new pick goes to
    // learningStudent.
    LearningPicker("Alumno", value, (if (all) listOf("" to "Todos los alumnos") else emptyList()) + c.students.map { it.string("id") to it.string("full_name") }, !c.busy) { c.learningStudent(it) }
}

/**
 * Wraps the row in a clickable card. The click handler comes from LearnStudentAction and the body
 * from AttendanceRowContent, both built from the same controller and row.
 */
@Composable
fun AttendanceRow(row: JSONObject, c: SchoolController) = SurfaceCard(onClick = LearnStudentAction(c, row)) { with(AttendanceRowContent(c, row)) { Content() } }

/**
 * The people flag picks which four counters the card shows. A missing key reads as 0 through
 * optInt.
 */
@Composable
fun PunctualityRow(row: JSONObject, people: Boolean) = SurfaceCard {
    Text(row.string("full_name"), style = MaterialTheme.typography.titleSmall)
    // SpaceBetween spreads the four FieldValue columns across the full card width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        (if (people) listOf("pickups" to "Recogidas", "late_pickups" to "Tarde", "pickup_delay_minutes" to "Demora (min)", "longest_pickup_delay" to "Mayor demora")
        else listOf("attendance_days" to "Días", "late_arrivals" to "Llegadas tarde", "late_pickups" to "Recogidas tarde", "pickup_delay_minutes" to "Demora (min)")).forEach { (key, label) -> FieldValue(label, row.optInt(key).toString()) }
    }
}

// The records of one month (tab 0) or one class (tab 1); staff open a record in the mark form.
@Composable
fun AttendanceDetailContent(section: JSONObject, c: SchoolController, child: String, tab: MutableState<Int>, marking: MutableState<JSONObject?>) {
    // The records are the entries of this one month or class section.
    val records = items(section)
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty section shows the placeholder, and the loop below then draws nothing.
        if (records.isEmpty()) Muted("Sin registros")
        records.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // On the month tab (0), a record that has a title shows " · title" after its
                    // day. On the class tab only the day is shown.
                    Text(day(r.string("date")) + if (tab.value == 0 && r.string("title").isNotBlank()) " · ${r.string("title")}" else "", style = MaterialTheme.typography.bodyMedium)
                    if (r.string("reason").isNotBlank()) Text(r.string("reason"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Only absences use the error color; every other status, including an unknown one,
                // uses primary.
                Text(statusLabel(r.string("status")), style = MaterialTheme.typography.labelMedium, color = if (r.string("status") == "absent") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
            Row {
                // The form gets a fresh copy parsed from r.toString() with student_id added, so
                // putting fields on it does not change the record held in the summary.
                if (c.isStaff) TextButton({ marking.value = JSONObject(r.toString()).put("student_id", child) }, enabled = !c.busy, content = LearningScreensContent.updateRecordLabel)
                // Shown only for records linked to an event. It opens the event from a minimal
                // object holding only id, title and day.
                if (r.string("event_id").isNotBlank()) TextButton({ c.openEvent(json("id" to r.string("event_id"), "title" to r.string("title"), "day" to r.string("date"))) }, content = LearningScreensContent.viewClassLabel)
            }
        }
    }
}

// Marks a day (no event_id) or a class for marking's student; closes when saved. A day already in the summary keeps its revision.
@Composable
private fun MarkForm(c: SchoolController, marking: MutableState<JSONObject?>) {
    // While marking is null the form draws nothing, so setting marking is what opens it.
    val r = marking.value ?: return
    // A blank event_id becomes null, which selects the day form.
    val event = r.string("event_id").ifBlank { null }
    // The date field exists only for a day. For a class the date is fixed by the record. The
    // status defaults to present, and the reason is optional.
    RecordForm(c, if (event == null) "Registrar día" else "Registrar asistencia", listOfNotNull(
        if (event == null) FormField("date", "Día", r.string("date", c.today).take(10), date = true) else null,
        FormField("status", "Estado", r.string("status").ifBlank { "present" }, choices = statuses),
        FormField("reason", "Motivo", r.string("reason"), required = false, multiline = true),
    ), { marking.value = null }) { b ->
        if (b.string("status") == "justified" && b.string("reason").isBlank()) c.reportError("Escribe el motivo de la justificación")
        else {
            // With no date field (the class case), the record's own date is used. take(10) keeps
            // the yyyy-MM-dd part.
            val date = b.string("date", r.string("date")).take(10)
            // For a class, the revision comes from the record being edited. For a day, every
            // record of every month section is searched for the first one with the same date, and
            // its revision is used. A day with no record, or no loaded summary, gives 0.
            val revision = if (event != null) r.optInt("revision") else c.learning.summary?.optJSONArray("months")?.items().orEmpty().flatMap { items(it) }.firstOrNull { it.string("date") == date }?.optInt("revision") ?: 0
            c.markLearningAttendance(r.string("student_id"), date, b.string("status"), b.string("reason"), revision, event) { marking.value = null }
        }
    }
}

@Composable
fun LearningAttendanceScreen(c: SchoolController) {
    val l = c.learning
    // Staff with the overview who have no student selected get the overview screen in place of
    // this one, through an early return.
    if (c.isStaff && c.hasAttendanceOverview && l.attendanceStudentId.isBlank()) return AttendanceOverviewScreen(c)
    val summary = l.summary
    // Tab 0 lists sections by month and tab 1 by class. The choice lives only while this screen
    // stays composed.
    val tab = remember { mutableStateOf(0) }
    val marking = remember { mutableStateOf<JSONObject?>(null) }
    // The sections follow the tab. With no summary the list is empty.
    val sections = summary?.optJSONArray(if (tab.value == 0) "months" else "classes")?.items().orEmpty()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item(content = LearningScreensContent.attendanceHeading)
        item { PupilSelector(c, false) }
        // Clearing the attendance student makes the check above switch to the overview on the next
        // composition.
        if (c.isStaff && c.hasAttendanceOverview) item { TextButton({ c.learningStudent("") }, enabled = !c.busy, content = LearningScreensContent.allStudentsLabel) }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The year stays within 2000..2100. Each arrow is disabled at its end of the range
                // and while busy.
                IconButton({ c.learningYear(l.year - 1) }, enabled = !c.busy && l.year > 2000, content = LearningScreensContent.previousYearIcon)
                Text(l.year.toString(), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
                IconButton({ c.learningYear(l.year + 1) }, enabled = !c.busy && l.year < 2100, content = LearningScreensContent.nextYearIcon)
            }
        }
        if (summary != null) {
            item {
                SurfaceCard {
                    // A summary without totals reads as all zeros.
                    val totals = summary.optJSONObject("totals") ?: JSONObject()
                    Text(rate(totals), style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Asistencias counts late arrivals as attended: 10 present and 2 late show
                        // 12, while Retardos shows 2.
                        FieldValue("Asistencias", (totals.optInt("present") + totals.optInt("late")).toString())
                        FieldValue("Faltas", totals.optInt("absent").toString())
                        FieldValue("Retardos", totals.optInt("late").toString())
                        FieldValue("Justificadas", totals.optInt("justified").toString())
                    }
                }
            }
            item(content = LearningScreensContent.percentageNote)
        }
        if (c.isStaff) item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The form opens on today's date as present for the selected student. It is
                // offered only when a student is chosen.
                if (l.attendanceStudentId.isNotBlank()) Button({ marking.value = json("student_id" to l.attendanceStudentId, "date" to c.today, "status" to "present") }, enabled = !c.busy, content = LearningScreensContent.markDayLabel)
                OutlinedButton({ c.navigate(Page.MOVEMENTS) }, enabled = !c.busy, content = LearningScreensContent.movementsLabel)
            }
        }
        item {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // itemShape(index, 2) rounds the outer ends of the two-segment row.
                listOf("Por mes", "Por clase").forEachIndexed { index, label -> SegmentedButton(tab.value == index, { tab.value = index }, SegmentedButtonDefaults.itemShape(index, 2)) { Text(label) } }
            }
        }
        // The loading row appears only while nothing has loaded yet; a reload keeps the old
        // summary on screen.
        if (summary == null && c.busy) item { LoadingRow() }
        // The empty message needs a loaded summary, so it does not show while the first load is
        // still running.
        if (summary != null && sections.isEmpty()) item { Empty("Sin registros en este año.") }
        // The key joins the tab index with the month, or with the id when there is no month. This
        // keeps month and class items from sharing keys, and lets each section keep its own open
        // flag.
        items(sections.size, key = { "${tab.value}:${sections[it].string("month").ifBlank { sections[it].string("id") }}" }) { index ->
            val open = remember { mutableStateOf(false) }
            // The open flag is remembered per item key, so sections start closed and keep their
            // state while scrolling.
            Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface) { AttendanceSectionContent(open, sections[index], tab, c, l.attendanceStudentId, marking) }
        }
    }
    // Drawn after the list so the form's dialog sits on top. It draws nothing while marking is
    // null.
    MarkForm(c, marking)
}

@Composable
private fun EventCard(c: SchoolController, e: JSONObject) = SurfaceCard(onClick = { c.openEvent(e) }) {
    // Cancelled events stay listed, with the title struck through and a label below it.
    val cancelled = e.optBoolean("cancelled")
    Text(e.string("title"), style = MaterialTheme.typography.titleSmall, textDecoration = if (cancelled) TextDecoration.LineThrough else null)
    // Joins the time range, the group (default "Actividad escolar") and the teacher with " · ".
    // Blank parts are dropped, so a missing teacher leaves no trailing separator.
    Text(listOf("${hour(e.string("start_time"))} – ${hour(e.string("end_time"))}", e.string("group_name", "Actividad escolar"), e.string("teacher_name")).filter(String::isNotBlank).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (cancelled) Text("Cancelada", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
}

// A new event (with an optional weekly repetition through saveEventSeries) or an edit of [old].
@Composable
private fun EventForm(c: SchoolController, old: JSONObject?, onDismiss: () -> Unit) {
    // The date defaults to the event's day, else the calendar's selected day, else today. The
    // times are cut to HH:MM with defaults of 08:00 and 09:00. The blank group and teacher keys
    // mean the whole school and no teacher. The repeat fields are added only for new events.
    val fields = listOf(
        FormField("title", "Título", old?.string("title").orEmpty()),
        FormField("day", "Fecha", (old?.string("day") ?: c.learning.day.ifBlank { c.today }).take(10), date = true),
        FormField("start_time", "Inicio (HH:MM)", old?.string("start_time")?.take(5) ?: "08:00"),
        FormField("end_time", "Fin (HH:MM)", old?.string("end_time")?.take(5) ?: "09:00"),
        FormField("group_id", "Grupo", old?.string("group_id").orEmpty(), false, listOf("" to "Toda la escuela") + c.groups.map { it.string("id") to it.string("name") }),
        FormField("teacher_id", "Docente", old?.string("teacher_id").orEmpty(), false, listOf("" to "Sin docente") + c.learning.teachers.map { it.string("id") to it.string("full_name") }),
        FormField("description", "Descripción", old?.string("description").orEmpty(), false, multiline = true),
    ) + if (old != null) emptyList() else listOf(
        FormField("repeat", "Repetir", "", false, listOf("" to "No se repite", "weekly" to "Cada semana")),
        FormField("until", "Repetir hasta", "", false, date = true),
    )
    // The save callback picks one of four paths: update, single save, missing end date, or weekly
    // series.
    RecordForm(c, if (old == null) "Nueva actividad" else "Editar actividad", fields, onDismiss) { b ->
        when {
            // An edit keeps the old id, and it never carries repeat fields.
            old != null -> c.saveEvent(b.put("id", old.string("id")), onDismiss)
            // A one-off event has repeat and until removed, so saveEvent receives only event
            // fields.
            b.string("repeat") != "weekly" -> { b.remove("repeat"); b.remove("until"); c.saveEvent(b, onDismiss) }
            // A weekly repetition without an end date reports an error and saves nothing.
            b.string("until").isBlank() -> c.reportError("Elige hasta qué fecha se repite")
            // Weekly on the first date's weekday (1 = Monday) from that date through until.
            else -> { b.remove("repeat"); val first = LocalDate.parse(b.remove("day") as String); c.saveEventSeries(b.put("from", first.toString()).put("weekdays", first.dayOfWeek.value.toString()), onDismiss) }
        }
    }
}

@Composable
fun CalendarScreen(c: SchoolController) {
    val l = c.learning
    // Falls back from the selected day, to c.today, to the device date, whichever parses first.
    val date = runCatching { LocalDate.parse(l.day) }.getOrElse { runCatching { LocalDate.parse(c.today) }.getOrDefault(LocalDate.now()) }
    val view = l.calendarView
    var filtering by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    // Moves by one unit of the current view, e.g. step(-1) in week view goes seven days back. The
    // new ISO date goes to learningDay.
    fun step(n: Long) = c.learningDay(when (view) { "month" -> date.plusMonths(n); "week" -> date.plusWeeks(n); else -> date.plusDays(n) }.toString())
    // Matches events by the first ten characters of their day. They are sorted by start_time as a
    // string, which orders zero-padded HH:MM times correctly.
    fun on(d: LocalDate) = l.events.filter { it.string("day").take(10) == d.toString() }.sortedBy { it.string("start_time") }
    // The Monday of the selected date's week; a Monday maps to itself.
    val monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // The week title runs from that Monday through the following Sunday (Monday + 6).
    val title = when (view) { "month" -> format(date, "MMMM yyyy"); "week" -> "${format(monday, "d MMM")} – ${format(monday.plusDays(6), "d MMM yyyy")}"; else -> format(date, "EEEE d MMM") }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The arrow content follows the view, and the click always steps by the current view's
            // unit.
            IconButton({ step(-1) }, content = if (view == "day") LearningScreensContent.previousDayIcon else LearningScreensContent.previousPeriodIcon)
            // Jumps back to today without changing the view.
            TextButton({ c.learningDay(c.today) }, content = if (view == "day") LearningScreensContent.dayTodayLabel else LearningScreensContent.todayLabel)
            IconButton({ step(1) }, content = if (view == "day") LearningScreensContent.nextDayIcon else LearningScreensContent.nextPeriodIcon)
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1)
            IconButton({ filtering = true }, content = LearningScreensContent.filterCalendarIcon)
            // Only staff can create events, and not while busy.
            if (c.isStaff) IconButton({ creating = true }, enabled = !c.busy, content = LearningScreensContent.newEventIcon)
        }
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // itemShape(index, 3) shapes the three segments. A tap hands the view key to
            // calendarView.
            listOf("month" to "Mes", "week" to "Semana", "day" to "Día").forEachIndexed { index, (value, label) -> SegmentedButton(view == value, { c.calendarView(value) }, SegmentedButtonDefaults.itemShape(index, 3)) { Text(label) } }
        }
        // The day view hands the selected date to SchoolDayGrid and skips the list below.
        if (view == "day") SchoolDayGrid(c, date, Modifier.weight(1f).padding(bottom = 12.dp), showHeading = false)
        else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (l.calendarLoading) item(content = LearningScreensContent.calendarLoadingText)
            // shown holds the days whose events are listed under the grid: only the selected day
            // in month view, or Monday through Sunday in week view.
            val shown = if (view == "month") {
                // The grid starts on the Monday on or before the 1st. Six rows of seven cover any
                // month: a 31-day month starting on Sunday needs 6 + 31 = 37 of the 42 cells.
                val first = date.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                item { Row { listOf("L", "M", "M", "J", "V", "S", "D").forEach { Text(it, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center) } } }
                // Each of the six week rows has a stable key of its own.
                items(6, key = { "week$it" }) { week ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        (0..6).forEach { index ->
                            val cell = first.plusDays(week * 7L + index); val count = on(cell).size
                            // Tapping a cell selects that day, and the selected day gets the
                            // primary container color.
                            Surface({ c.learningDay(cell.toString()) }, Modifier.weight(1f).height(52.dp), shape = RoundedCornerShape(10.dp), color = if (cell == date) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                    // Days of the neighbouring months are dimmed.
                                    Text(cell.dayOfMonth.toString(), color = if (cell.month == date.month) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
                                    // The event count appears only on days that have events.
                                    if (count > 0) Text("$count", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }
                item(content = LearningScreensContent.monthDivider)
                // This list is the value of the month branch, so only the selected day's events
                // follow the grid.
                listOf(date)
            } else (0L..6L).map(monday::plusDays)
            // Only days that have events get a heading. The heading is keyed by the ISO date and
            // each event by its id.
            shown.forEach { d ->
                val list = on(d)
                if (list.isNotEmpty()) {
                    item(key = d.toString()) { Text(format(d, "EEEE d 'de' MMMM"), style = MaterialTheme.typography.titleSmall, color = if (d == date) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface) }
                    items(list.size, key = { list[it].string("id") }) { EventCard(c, list[it]) }
                }
            }
            // The empty note appears only when none of the shown days has events and no load is
            // running. Its text follows the view.
            if (shown.all { on(it).isEmpty() } && !l.calendarLoading) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Muted(if (view == "month") "Sin actividades este día." else "Sin actividades esta semana.")
                    OutlinedButton({ filtering = true }, content = LearningScreensContent.filterLabel)
                }
            }
        }
    }
    // Both the Listo button and dismissing the dialog close it. The filters apply as they are
    // picked.
    if (filtering) AlertDialog({ filtering = false }, { TextButton({ filtering = false }, content = LearningScreensContent.doneLabel) }, title = LearningScreensContent.filterCalendarTitle, text = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only staff get the all-students option here.
            PupilSelector(c, c.isStaff)
            // Only staff can filter by group. The blank key means every group.
            if (c.isStaff) LearningPicker("Grupo", l.groupId, listOf("" to "Todos los grupos") + c.groups.map { it.string("id") to it.string("name") }, !c.busy) { c.learningGroup(it) }
            // The teacher filter appears only when teachers are loaded.
            if (l.teachers.isNotEmpty()) LearningPicker("Docente", l.teacherId, listOf("" to "Todos los docentes") + l.teachers.map { it.string("id") to it.string("full_name") }, !c.busy) { c.calendarTeacher(it) }
        }
    })
    // Opens a blank event form, which clears creating when it is dismissed or saved.
    if (creating) EventForm(c, null) { creating = false }
}

@Composable
fun CalendarEventScreen(c: SchoolController) {
    // Nothing is drawn while no event is open.
    val e = c.learning.event ?: return
    var editing by remember { mutableStateOf(false) }
    var completing by remember { mutableStateOf(false) }
    val marking = remember { mutableStateOf<JSONObject?>(null) }
    val cancelled = e.optBoolean("cancelled")
    // The per-student attendance of this event; empty when the event has none.
    val rows = e.optJSONArray("attendance")?.items().orEmpty()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            SurfaceCard {
                Text(e.string("title"), style = MaterialTheme.typography.headlineSmall, textDecoration = if (cancelled) TextDecoration.LineThrough else null)
                if (cancelled) Text("Cancelada", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                FieldValue("Fecha", day(e.string("day")))
                FieldValue("Horario", "${hour(e.string("start_time"))} – ${hour(e.string("end_time"))}")
                FieldValue("Grupo", e.string("group_name", "Actividad escolar"))
                FieldValue("Docente", e.string("teacher_name", "Sin docente"))
                // When the event is completed but no actual teacher is named, the planned teacher
                // is shown.
                if (e.optBoolean("completed")) FieldValue("Clase impartida por", e.string("actual_teacher_name", e.string("teacher_name")))
                if (e.string("description").isNotBlank()) Text(e.string("description"), style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (c.isStaff) item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ editing = true }, Modifier.fillMaxWidth(), enabled = !c.busy) { Text("Editar actividad") }
                // Recording who taught the class is offered only while the event is not cancelled.
                if (!cancelled) OutlinedButton({ completing = true }, Modifier.fillMaxWidth(), enabled = !c.busy) { Text("Registrar clase impartida") }
                // The label follows the cancelled flag, and the button calls cancelEvent in both
                // states.
                OutlinedButton({ c.cancelEvent() }, Modifier.fillMaxWidth(), enabled = !c.busy) { Text(if (cancelled) "Restaurar actividad" else "Cancelar actividad") }
            }
        }
        if (rows.isNotEmpty()) item { SectionTitle("Asistencia") }
        // Rows are keyed by student_id.
        items(rows.size, key = { rows[it].string("student_id") }) { index ->
            val r = rows[index]
            SurfaceCard {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    PhotoAvatar(c, r.string("photo_id"), r.string("full_name"), size = 36.dp)
                    Column(Modifier.weight(1f)) {
                        Text(r.string("full_name"), style = MaterialTheme.typography.titleSmall)
                        // The status label, followed by " · reason" only when a reason exists.
                        Text(statusLabel(r.string("status")) + r.string("reason").let { if (it.isBlank()) "" else " · $it" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Copies the row and adds the event's date and id, so MarkForm takes the class
                // branch and reuses the row's revision.
                if (c.isStaff && !cancelled) TextButton({ marking.value = JSONObject(r.toString()).put("date", e.string("day").take(10)).put("event_id", e.string("id")) }, enabled = !c.busy, content = LearningScreensContent.markAttendanceLabel)
            }
        }
    }
    if (editing) EventForm(c, e) { editing = false }
    // Preselects the recorded actual teacher, else the planned one. Only teachers from
    // c.learning.teachers can be picked.
    if (completing) RecordForm(c, "Registrar clase impartida", listOf(FormField("actual_teacher_id", "Docente que la impartió", e.string("actual_teacher_id").ifBlank { e.string("teacher_id") }, choices = c.learning.teachers.map { it.string("id") to it.string("full_name") })), { completing = false }, saveLabel = "Registrar") { b ->
        c.completeEvent(b.string("actual_teacher_id")) { completing = false }
    }
    // The same MarkForm as on the attendance screen, opened by the row buttons above.
    MarkForm(c, marking)
}

// A new draft, or an edit of the open draft [old].
@Composable
private fun CommunicationForm(c: SchoolController, old: JSONObject?, onDismiss: () -> Unit) = RecordForm(c, if (old == null) "Nuevo comunicado" else "Editar borrador", listOf(
    FormField("title", "Título", old?.string("title").orEmpty()),
    FormField("body", "Mensaje", old?.string("body").orEmpty(), multiline = true),
    FormField("group_id", "Para", old?.string("group_id").orEmpty(), false, listOf("" to "Toda la escuela") + c.groups.map { it.string("id") to it.string("name") }),
    FormField("allow_replies", "Respuestas", (old?.optBoolean("allow_replies") == true).toString(), choices = listOf("false" to "Sin respuestas", "true" to "Permitir respuestas")),
), onDismiss, saveLabel = "Guardar borrador") { b ->
    old?.let { b.put("id", it.string("id")) }
    // Turns the picker's "true"/"false" string back into a boolean. Any other value becomes false.
    b.put("allow_replies", b.string("allow_replies") == "true")
    // Saves the draft and passes onDismiss so the form closes when saving completes.
    c.saveCommunication(b, onDismiss)
}

@Composable
fun CommunicationsScreen(c: SchoolController) {
    val l = c.learning
    val list = l.messages
    // A local copy of the search text, seeded from l.query on first composition. It is sent only
    // on search.
    var query by remember { mutableStateOf(l.query) }
    var drafting by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The "Nuevo" action is passed only for staff; null leaves the title without it.
        item { SectionTitle("Comunicados", if (c.isStaff) "Nuevo" else null) { drafting = true } }
        item {
            // Both the trailing button and the keyboard's search action send the trimmed query.
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, label = LearningScreensContent.messageSearchLabel, leadingIcon = LearningScreensContent.searchIcon,
                trailingIcon = { IconButton({ c.searchCommunications(query.trim()) }, enabled = !c.busy, content = LearningScreensContent.searchButtonIcon) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { c.searchCommunications(query.trim()) }), shape = RoundedCornerShape(14.dp))
        }
        // Shown to staff, or to a family with more than one student. Only staff get the all
        // option.
        if (c.isStaff || c.students.size > 1) item { PupilSelector(c, c.isStaff) }
        // The empty state shows only when not busy, and its hint depends on whether a search is
        // active.
        if (list.isEmpty() && !c.busy) item { EmptyState("Sin comunicados", if (l.query.isBlank()) "Los avisos de la escuela aparecerán aquí." else "Prueba con otras palabras.", Icons.Outlined.MailOutline) }
        // The item key and content type come from CommunicationsItemKey and
        // CommunicationsItemContentType over the same list.
        items(list.size, key = CommunicationsItemKey({ (it as JSONObject).string("id") }, list), contentType = CommunicationsItemContentType(CommunicationsNullContentType, list)) { index ->
            Surface({ c.openCommunication(list[index]) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) { CommunicationItemContent(list[index])() }
        }
        // The pager appears only when there are more than 10 messages, and it moves in steps of
        // 10.
        if (l.messageTotal > 10) item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Disabled on the first page, where the offset is 0.
                OutlinedButton({ c.messagePage(-10) }, enabled = !c.busy && l.messageOffset > 0, content = LearningScreensContent.previousPageLabel)
                // Shows the 1-based range, capped at the total: offset 10 with 23 messages reads
                // "11–20 de 23", and offset 20 reads "21–23 de 23".
                Text("${l.messageOffset + 1}–${minOf(l.messageOffset + 10, l.messageTotal)} de ${l.messageTotal}", style = MaterialTheme.typography.bodySmall)
                // Disabled once offset + 10 reaches the total.
                OutlinedButton({ c.messagePage(10) }, enabled = !c.busy && l.messageOffset + 10 < l.messageTotal, content = LearningScreensContent.nextPageLabel)
            }
        }
    }
    // Opens a blank form that saves a new draft.
    if (drafting) CommunicationForm(c, null) { drafting = false }
}

@Composable
fun CommunicationScreen(c: SchoolController) {
    val l = c.learning
    // Nothing is drawn while no message is open.
    val m = l.message ?: return
    var editing by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf("") }
    // Kept until the reply is accepted, so a retry sends the same id.
    var replyId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Drafts and published messages show different controls.
    val draft = m.string("status") == "draft"
    val replies = m.optJSONArray("replies")?.items().orEmpty()
    LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            SurfaceCard {
                Text(m.string("title"), style = MaterialTheme.typography.headlineSmall)
                // A message that is not published shows its creation time.
                Text("De: ${m.string("author_name")} · ${stamp(m.string("published_at", m.string("created_at")))}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(m.string("body"), style = MaterialTheme.typography.bodyLarge)
            }
        }
        if (draft) item(content = LearningScreensContent.draftNotice)
        if (c.isStaff) item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Staff can edit or publish a draft. Once published, they can only switch replies
                // on or off.
                if (draft) {
                    OutlinedButton({ editing = true }, enabled = !c.busy) { Text("Editar") }
                    Button({ c.publishCommunication() }, enabled = !c.busy) { Text("Publicar") }
                } else OutlinedButton({ c.toggleCommunicationReplies() }, enabled = !c.busy) { Text(if (m.optBoolean("allow_replies")) "Detener respuestas" else "Permitir respuestas") }
            }
        }
        // Conversations and replies exist only for messages that are not drafts.
        if (!draft) {
            // The conversation choices are the message's students, with a staff-only blank option
            // for all conversations.
            item { LearningPicker("Conversación", l.threadStudentId, (if (c.isStaff) listOf("" to "Todas las conversaciones") else emptyList()) + m.optJSONArray("students")?.items().orEmpty().map { it.string("id") to it.string("full_name") }, !c.busy) { c.communicationThread(it) } }
            if (replies.isEmpty()) item(content = LearningScreensContent.noRepliesText)
            items(replies.size, key = { replies[it].string("id") }) { index ->
                val r = replies[index]
                SurfaceCard {
                    Text(r.string("author_name"), style = MaterialTheme.typography.labelMedium)
                    Text(r.string("body"), style = MaterialTheme.typography.bodyMedium)
                    Text(stamp(r.string("created_at")), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The reply box needs replies to be allowed and one conversation to be chosen. With
            // the blank option selected, no box appears.
            if (!m.optBoolean("allow_replies")) item(content = LearningScreensContent.repliesClosedNotice)
            else if (l.threadStudentId.isNotBlank()) item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth(), label = LearningScreensContent.replyLabel, minLines = 2, shape = RoundedCornerShape(14.dp))
                    // The button needs text. Once the reply is accepted, the field clears and a
                    // new id is made for the next reply.
                    PrimaryButton("Enviar respuesta", reply.isNotBlank(), c.busy) { c.replyCommunication(reply.trim(), replyId) { reply = ""; replyId = UUID.randomUUID().toString() } }
                }
            }
        }
    }
    // Edits the open draft, using the same form as new drafts.
    if (editing) CommunicationForm(c, m) { editing = false }
}
