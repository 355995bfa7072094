/*
 * Renders one school day as a grid of hour rows with one column per teacher, placing each event
 * card by its start and end minutes. The date's events are taken from the controller, and the
 * visible hour window is widened to cover school hours, every event and, on the current day, the
 * present time. Teacher columns are then built from groups, the teacher roster and the events
 * themselves. In each column arrangeSchoolEvents splits overlapping events into lanes, and yFor
 * turns minutes into the vertical dp offsets shared by gridlines, labels, cards and the now
 * marker.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.searchKey
import com.belvirel.schools.data.string

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlinx.coroutines.delay

import org.json.JSONObject

/**
 * Reads the first five characters as hours and minutes and returns minutes since midnight, so
 * "09:30:00" gives 570. Input that does not split into two integers gives the fallback, which is
 * 480 unless given.
 */
private fun minute(value: String, fallback: Int = 480) = value.take(5).split(":").takeIf { it.size == 2 && it[0].toIntOrNull() != null && it[1].toIntOrNull() != null }?.let { it[0].toInt() * 60 + it[1].toInt() } ?: fallback

/**
 * Used as dp per hour throughout, so each minute is 64/60 dp tall.
 */
private const val pixelsPerHour = 64f

/**
 * The 14 dp top inset keeps the first hour label from being clipped. Example: with start 420,
 * minute 480 gives 14 + 60 × 64/60 = 78 dp.
 */
private fun yFor(minute: Int, start: Int) = 14 + (minute - start) * pixelsPerHour / 60f

/**
 * Hours wrap at 24, so 1440, the cap used for event ends, prints as "00:00". Example: 570 gives
 * "09:30".
 */
private fun clock(value: Int) = "%02d:%02d".format(mx, value / 60 % 24, value % 60)

// Groups overlapping events into clusters and gives each event a side-by-side lane within its cluster.
private fun arrangeSchoolEvents(events: List<JSONObject>): List<SchoolLane> =
    events.map {
        // A missing start falls back to 480, and a missing end falls back to start plus 60. Ends
        // are capped at midnight so cards never extend below the grid.
        val s = minute(it.string("start_time")); SchoolLane(it, s, minOf(minute(it.string("end_time"), s + 60), 24 * 60))
    }.sortedWith(compareBy<SchoolLane> { it.start }.thenBy { it.end })
        .let { sorted ->
            val out = mutableListOf<SchoolLane>(); var cluster = mutableListOf<SchoolLane>(); val lanes = mutableListOf<Int>(); var end = -1
            // Gives every event in the closed cluster the same lane count, so they all share the
            // column width equally. It then resets the state for the next cluster.
            fun flush() { cluster.forEach { out += it.copy(lanes = lanes.size) }; cluster = mutableListOf(); lanes.clear(); end = -1 }
            // Each lanes entry holds the end minute of the last event placed in that lane. A new
            // cluster starts only when an event begins at or after the latest end seen so far.
            // Example: 08:00–09:00, 08:30–09:30 and 09:00–10:00 form one cluster. They take lanes
            // 0, 1 and 0, because lane 0 is free again at 540, and all get lanes = 2.
            sorted.forEach { item ->
                if (cluster.isNotEmpty() && item.start >= end) flush()
                val lane = lanes.indexOfFirst { it <= item.start }.let { if (it < 0) lanes.size else it }
                if (lane == lanes.size) lanes += item.end else lanes[lane] = item.end
                cluster += item.copy(lane = lane); end = maxOf(end, item.end)
            }
            // The final flush emits the last open cluster. An empty event list returns an empty
            // list.
            flush(); out
        }

// The selected teacher keeps events they actually teach; otherwise the planned teacher, falling back to the actual one.
private fun displayedTeacher(c: SchoolController, e: JSONObject) =
    if (c.learning.teacherId.isNotBlank() && e.string("actual_teacher_id") == c.learning.teacherId) c.learning.teacherId else e.string("teacher_id").ifBlank { e.string("actual_teacher_id") }

/**
 * When c.learning.teacherId is set, only that teacher's column exists. Events whose displayed
 * teacher differs, including unassigned ones, are then not drawn.
 */
@Composable
fun SchoolDayGrid(
    c: SchoolController,
    date: LocalDate,
    modifier: Modifier = Modifier,
    showHeading: Boolean = true,
) {
    // An unparsable zone name falls back to America/Monterrey rather than throwing.
    val zoneName = localSchoolZone.current
    val zone = remember(zoneName) { runCatching { ZoneId.of(zoneName) }.getOrDefault(ZoneId.of("America/Monterrey")) }
    var now by remember(zone) { mutableStateOf(ZonedDateTime.now(zone)) }
    // Refreshes the clock every 30 seconds. The effect restarts when the zone changes.
    LaunchedEffect(zone) { while (true) { now = ZonedDateTime.now(zone); delay(30_000) } }
    val isoDate = date.toString()
    // Compares the first ten characters of "day" with the ISO yyyy-MM-dd form of the date, so day
    // values that also carry a time still match.
    val events = c.learning.events.filter { it.string("day").take(10) == isoDate }
    val settings = c.bootstrap.optJSONObject("settings") ?: JSONObject()
    val today = date == now.toLocalDate()
    val currentMinute = now.hour * 60 + now.minute
    val dayEntry = minute(settings.string("entry_time", "08:00"))
    val dayExit = minute(settings.string("exit_time", "14:00"))
    // Floors to a whole hour at least one hour before entry and no later than the earliest event.
    // Example: entry 480 and earliest start 410 give min(420, 410) = 410, which floors to 360
    // (06:00).
    val start = ((minOf(dayEntry - 60, events.minOfOrNull { minute(it.string("start_time")) } ?: dayEntry).coerceAtLeast(0) / 60) * 60)
    // Rounds up to a whole hour that covers exit plus one hour, the latest event end and, today,
    // now plus 30 minutes, capped at midnight. Example: exit 840 and a latest end of 910 give (910
    // + 59) / 60 × 60 = 960.
    val finish = ((maxOf(dayExit + 60, maxOf(events.maxOfOrNull { minute(it.string("end_time"), minute(it.string("start_time")) + 60) } ?: dayExit, if (today) currentMinute + 30 else 0) + 59) / 60) * 60).coerceAtMost(24 * 60)
    val knownTeachers = linkedMapOf<String, TeacherColumn>()
    // Seeds columns from group teachers, keyed by id so duplicates collapse. The linked map keeps
    // first-insertion order.
    c.groups.forEach { group -> group.string("teacher_id").takeIf(String::isNotBlank)?.let { id -> knownTeachers[id] = TeacherColumn(id, group.string("teacher_name", "Docente"), group.string("teacher_photo_id")) } }
    c.learning.teachers.forEach { teacher ->
        val id = teacher.string("id")
        // Roster entries are added only for the selected teacher, teachers already known from
        // groups, or teachers shown on some event. Their full_name and photo_id replace the group
        // values.
        if (id == c.learning.teacherId || knownTeachers.containsKey(id) || events.any { displayedTeacher(c, it) == id }) {
            knownTeachers[id] = TeacherColumn(id, teacher.string("full_name"), teacher.string("photo_id"))
        }
    }
    // Any displayed teacher still unknown gets a column built from the event itself. The actual_
    // fields are used when the displayed id is the actual teacher.
    events.forEach { e ->
        val actual = displayedTeacher(c, e) == e.string("actual_teacher_id")
        displayedTeacher(c, e).takeIf { it.isNotBlank() && !knownTeachers.containsKey(it) }?.let { id ->
            knownTeachers[id] = TeacherColumn(id, e.string(if (actual) "actual_teacher_name" else "teacher_name", "Docente"), e.string(if (actual) "actual_teacher_photo_id" else "teacher_photo_id"))
        }
    }
    // Any event with no displayed teacher needs the blank-id column so that it has somewhere to be
    // drawn.
    val unassigned = events.any { displayedTeacher(c, it).isBlank() }
    val columns = if (c.learning.teacherId.isNotBlank()) {
        // Falls back to a nameless placeholder column when the selected id is not among the known
        // teachers.
        knownTeachers[c.learning.teacherId]?.let(::listOf) ?: listOf(TeacherColumn(c.learning.teacherId, "Docente"))
    } else {
        (if (!c.isStaff && knownTeachers.isNotEmpty() && !unassigned) emptyList() else listOf(TeacherColumn("", "Sin docente"))) + knownTeachers.values.sortedWith(compareBy { it.name.searchKey() })
    }
    // Both scroll rows share one horizontal state so header and body move together. The added 28
    // dp covers the 14 dp inset at top and bottom. Example: 420 to 960 gives 576 + 28 = 604 dp.
    val horizontal = rememberScrollState(); val vertical = rememberScrollState(); val height = ((finish - start) * pixelsPerHour / 60f).dp + 28.dp
    val density = LocalDensity.current.density
    val scrollToNow = remember(today, vertical, currentMinute, start, density) {
        suspend {
            // Waits one frame so the scroll content is measured before scrolling, because scrollTo
            // clamps to the current maximum.
            withFrameNanos { }
            // Puts the current time 180 dp below the top, then converts dp to pixels. Example: 574
            // dp − 180 at density 2.75 gives 1083 px.
            if (today) vertical.scrollTo((((yFor(currentMinute, start) - 180).coerceAtLeast(0f)) * density).toInt())
        }
    }
    // Keyed only on date, so the 30-second clock refresh does not pull the view back while the
    // user is scrolling.
    LaunchedEffect(date) { scrollToNow() }
    val line = MaterialTheme.colorScheme.outlineVariant
    val surface = MaterialTheme.colorScheme.surface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val red = Color(0xFFED4554)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        if (showHeading) {
            Text("Agenda por hora y docente", style = MaterialTheme.typography.titleSmall)
            Text("Hora de Monterrey", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // With a heading the grid is a fixed 620 dp. Without one, weight takes the remaining
        // height of the enclosing Column.
        val calendarModifier = Modifier.fillMaxWidth().then(if (showHeading) Modifier.height(620.dp) else Modifier.weight(1f)).clipToBounds()
            .background(surface, RoundedCornerShape(16.dp))
            .testTag("calendar_day_grid")
        BoxWithConstraints(calendarModifier) {
            // Splits the width left after the 48 dp hour gutter, but never below 168 dp. Example:
            // 400 dp and two columns give 176 dp; three would give 117, so 168 is used and the row
            // scrolls.
            val columnWidth = maxOf(168f, (maxWidth.value - 48f) / columns.size)
            Column {
                Row(Modifier.height(72.dp).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .45f))) {
                    Box(Modifier.width(48.dp).fillMaxHeight(), contentAlignment = Alignment.Center) { Text("Hora", color = muted, style = MaterialTheme.typography.labelSmall) }
                    Row(Modifier.weight(1f).horizontalScroll(horizontal)) {
                        columns.forEach { teacher ->
                            Row(Modifier.width(columnWidth.dp).fillMaxHeight().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                PhotoAvatar(c, teacher.photo, teacher.name, size = 32.dp)
                                Column(Modifier.weight(1f)) {
                                    Text(teacher.name, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    // The blank-id column is the one for events with no teacher.
                                    Text(if (teacher.id.isBlank()) "Por asignar" else "Docente", style = MaterialTheme.typography.labelSmall, color = muted)
                                }
                            }
                        }
                    }
                }
                HorizontalDivider(color = line)
                // The gutter and the columns scroll vertically together, which keeps hour labels
                // level with the gridlines.
                Row(Modifier.weight(1f).verticalScroll(vertical)) {
                    Box(Modifier.width(48.dp).height(height).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .25f)), contentAlignment = Alignment.TopStart) {
                        // The −7 dp shift roughly centers each label on its hour line.
                        for (hour in start until finish step 60) Text(clock(hour), Modifier.offset(y = (yFor(hour, start) - 7).dp).fillMaxWidth(), color = muted, fontSize = 10.sp, textAlign = TextAlign.Center)
                        // Shown only when the current minute falls inside the drawn window.
                        if (today && currentMinute in start..finish) Surface(
                            Modifier.offset(y = (yFor(currentMinute, start) - 9).dp).fillMaxWidth().zIndex(5f).testTag("calendar_now_indicator"),
                            color = Color(0xFFC33142),
                            shape = RoundedCornerShape(4.dp),
                        ) { Text(clock(currentMinute), Modifier.padding(vertical = 2.dp), color = Color.White, fontSize = 10.sp, textAlign = TextAlign.Center) }
                    }
                    // Uses the header's horizontal state so cards stay under their teacher's name.
                    Row(Modifier.weight(1f).horizontalScroll(horizontal)) {
                        columns.forEach { teacher ->
                            Box(Modifier.width(columnWidth.dp).height(height), contentAlignment = Alignment.TopStart) {
                                Canvas(Modifier.matchParentSize()) {
                                    drawLine(line, Offset(0f, 0f), Offset(0f, size.height), 1.dp.toPx())
                                    // The range is inclusive of finish, so the bottom hour line is
                                    // drawn. Half-hour lines use 40 % alpha.
                                    for (m in start..finish step 30) drawLine(if (m % 60 == 0) line else line.copy(alpha = .4f), Offset(0f, yFor(m, start).dp.toPx()), Offset(size.width, yFor(m, start).dp.toPx()), 1.dp.toPx())
                                }
                                // Lanes are computed per column, so only events shown under the
                                // same teacher split the width.
                                arrangeSchoolEvents(events.filter { displayedTeacher(c, it) == teacher.id }).forEach { lane ->
                                    val e = lane.event
                                    // Unknown or missing tones fall back to blue.
                                    val tone = when (e.string("tone")) { "violet" -> Color(0xFF8868BD); "mint" -> Color(0xFF288C7D); "amber" -> Color(0xFFAA7B26); else -> Color(0xFF4B86BF) }
                                    val top = yFor(lane.start, start).dp
                                    // The 3 dp gap separates stacked events, and the height
                                    // never drops below 30 dp. Example: 45 minutes gives 45 dp.
                                    val eventHeight = maxOf(30f, (lane.end - lane.start) * pixelsPerHour / 60f - 3f)
                                    // Leaves 4 dp on each side of a card. Example: 176 / 2 − 8 =
                                    // 80 dp.
                                    val laneWidth = columnWidth / lane.lanes - 8
                                    // Cancelled events keep their slot but use a much fainter
                                    // fill.
                                    val background = tone.copy(alpha = if (e.optBoolean("cancelled")) .05f else .12f)
                                    // Cards are disabled while c.writing is true. The x offset is
                                    // the lane's share of the column plus the 4 dp margin, so lane
                                    // 1 of 2 at 176 dp starts at 92 dp.
                                    Surface(
                                        onClick = { c.openEvent(e) }, enabled = !c.writing,
                                        color = background, shape = RoundedCornerShape(7.dp),
                                        modifier = Modifier.offset(x = (lane.lane * columnWidth / lane.lanes + 4).dp, y = top).width(laneWidth.dp).height(eventHeight.dp)
                                            .semantics(mergeDescendants = false) { contentDescription = "${e.string("title")}, ${clock(lane.start)} a ${clock(lane.end)}${if (e.optBoolean("cancelled")) ", Cancelada" else ""}" },
                                    ) {
                                        Row {
                                            Box(Modifier.width(3.dp).fillMaxHeight().background(tone))
                                            Column(Modifier.padding(horizontal = 7.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                                // By the height formula, an event of 43 minutes or
                                                // more shows the time line. One of 60 minutes or
                                                // more, which is 61 dp, shows a second title line
                                                // and the group or "Cancelada" line.
                                                Text(e.string("title"), style = MaterialTheme.typography.labelSmall, maxLines = if (eventHeight > 60f) 2 else 1, overflow = TextOverflow.Ellipsis)
                                                if (eventHeight >= 42f) Text("${clock(lane.start)} – ${clock(lane.end)}", color = muted, fontSize = 10.sp)
                                                if (eventHeight >= 60f) Text(if (e.optBoolean("cancelled")) "Cancelada" else e.string("group_name", "Actividad escolar"), color = muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                            }
                                        }
                                    }
                                }
                                if (today && currentMinute in start..finish) {
                                    // The line and the 7 dp dot, shifted 3 dp to center it on the
                                    // line at the left edge, are raised above the event cards.
                                    Box(Modifier.offset(y = yFor(currentMinute, start).dp).fillMaxWidth().height(1.5.dp).background(red).zIndex(6f))
                                    Box(Modifier.offset(x = (-3).dp, y = (yFor(currentMinute, start) - 3).dp).size(7.dp).background(red, CircleShape).zIndex(6f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
