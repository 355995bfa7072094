/*
 * Renders two report screens, an attendance summary and a punctuality list, as lazy lists of JSON
 * rows read from SchoolController, with shared helpers that format percentages and sort rows. Each
 * screen keeps its own sort key and direction in Compose state, shows them through OrderPicker,
 * and re-sorts the rows with ordered on every composition. Filters such as year, month, group and
 * date range are not applied locally. They are passed to controller methods, and the screens
 * redraw from whatever the controller then exposes.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.items
import com.belvirel.schools.data.string

import java.text.Collator
import java.text.NumberFormat
import java.util.Locale

import org.json.JSONObject

/**
 * Returns "—" when percentage is absent or JSON null. Otherwise it formats with at most one
 * decimal and no forced decimals, so 92.46 gives 92.5 and 95.0 gives 95, in the locale's notation,
 * followed by "%".
 */
internal fun rate(r: JSONObject): String { if (r.isNull("percentage") || !r.has("percentage")) return "—"; return NumberFormat.getNumberInstance(mx).apply { maximumFractionDigits = 1 }.format(r.optDouble("percentage")) + "%" }

// Missing values always sort last, regardless of direction.
private fun ordered(rows: List<JSONObject>, key: String, ascending: Boolean): List<JSONObject> {
    // PRIMARY strength makes the name comparison ignore case and accents, so "álvarez" and
    // "Alvarez" compare equal.
    val text = Collator.getInstance(mx).apply { strength = Collator.PRIMARY }
    return rows.sortedWith { a, b ->
        val missingA = a.isNull(key) || !a.has(key)
        val missingB = b.isNull(key) || !b.has(key)
        // This check runs before the direction is applied, so a row lacking the key compares as 1
        // (after) in both directions, and two missing rows tie.
        if (missingA || missingB) return@sortedWith if (missingA && missingB) 0 else if (missingA) 1 else -1
        // Only "full_name" is compared as text. Every other key is compared numerically through
        // optDouble.
        val value = if (key == "full_name") text.compare(string(a, key), string(b, key)) else java.lang.Double.compare(a.optDouble(key), b.optDouble(key))
        // Negating flips only present values. Absent counts 3, missing and 5 sort ascending as 3,
        // 5, missing, and descending as 5, 3, missing. sortedWith is stable, so ties keep their
        // incoming order.
        if (ascending) value else -value
    }
}

/**
 * Sort control shared by both screens that holds no state. It shows the current key and direction,
 * reports a new key through onKey and a direction toggle through onDirection, and leaves the
 * caller to own both values.
 */
@Composable
private fun OrderPicker(key: String, choices: List<Pair<String, String>>, ascending: Boolean, onKey: (String) -> Unit, onDirection: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        LearningPicker("Ordenar por", key, choices) { onKey(it) }
        // The arrow and label describe the current direction, and pressing the button asks the
        // caller to invert it.
        TextButton(onDirection, modifier = Modifier.heightIn(min = 44.dp)) {
            Icon(if (ascending) Icons.Outlined.ArrowUpward else Icons.Outlined.ArrowDownward, null)
            Spacer(Modifier.width(8.dp)); Text(if (ascending) "Menor a mayor" else "Mayor a menor")
        }
    }
}

@Composable fun AttendanceOverviewScreen(c: SchoolController) {
    // A missing overview yields empty rows and an empty totals object, so totals read as 0 and
    // rate gives "—" without null checks further down.
    val l = c.learning; val data = l.overview; val rows = data?.optJSONArray("items")?.items().orEmpty(); val totals = data?.optJSONObject("totals") ?: JSONObject()
    // Both values are keyed on user and school, so they reset to absences, highest first, when
    // either changes, but survive changes of year, month or group.
    var sort by remember(c.userId, c.schoolId) { mutableStateOf("absent") }; var ascending by remember(c.userId, c.schoolId) { mutableStateOf(false) }
    val choices = listOf("absent" to "Faltas", "percentage" to "Asistencia %", "late" to "Retardos", "present" to "Presentes", "full_name" to "Nombre")
    LazyColumn(Modifier.fillMaxSize().testTag("attendance_summary_screen"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Text("Resumen de asistencia", style = MaterialTheme.typography.headlineSmall) }
        item { PupilSelector(c, true); TextButton({ c.navigate(Page.MOVEMENTS) }) { Text("Alumnos") } }
        // The year steps are disabled while the controller is busy and stop at 2000 and 2100, so
        // the year moves only within that range.
        item { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { IconButton({ c.learningYear(l.year - 1) }, enabled = !c.busy && l.year > 2000) { Icon(Icons.Outlined.ArrowBack, null) }; Text(l.year.toString(), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge); IconButton({ c.learningYear(l.year + 1) }, enabled = !c.busy && l.year < 2100) { Icon(Icons.Outlined.ArrowForward, null) } } }
        // An empty value means the whole year, and "1" to "12" map to month names of l.year
        // formatted with pattern MMMM, first letter uppercased. Picking a month passes the current
        // group along, so the group filter is kept.
        item { LearningPicker("Periodo", l.attendanceMonth, listOf("" to "Todo el año") + (1..12).map { value -> value.toString() to java.time.LocalDate.of(l.year, value, 1).format(java.time.format.DateTimeFormatter.ofPattern("MMMM", mx)).replaceFirstChar { it.uppercase(Locale.ROOT) } }, !c.busy) { c.attendancePeriod(it, l.attendanceGroup) } }
        // Mirrors the month picker: the chosen group id is sent together with the current month,
        // and an empty id means all groups.
        item { LearningPicker("Grupo", l.attendanceGroup, listOf("" to "Todos los grupos") + c.groups.map { string(it, "id") to string(it, "name") }, !c.busy) { c.attendancePeriod(l.attendanceMonth, it) } }
        if (data != null) item { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { SurfaceCard(Modifier.weight(1f)) { Text("Alumnos", style = MaterialTheme.typography.labelMedium); Text(data.optInt("total_students").toString(), style = MaterialTheme.typography.headlineMedium) }; SurfaceCard(Modifier.weight(1f)) { Text("Asistencia general", style = MaterialTheme.typography.labelMedium); Text(rate(totals), style = MaterialTheme.typography.headlineMedium) } } }
        // The absences figure comes from the server totals, while the count of pupils with
        // absences is computed from the rows, so it covers only students listed in items.
        if (data != null) item { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { SurfaceCard(Modifier.weight(1f)) { Text("Faltas registradas", style = MaterialTheme.typography.labelMedium); Text(totals.optInt("absent").toString(), style = MaterialTheme.typography.headlineMedium) }; SurfaceCard(Modifier.weight(1f)) { Text("Alumnos con faltas", style = MaterialTheme.typography.labelMedium); Text(rows.count { it.optInt("absent") > 0 }.toString(), style = MaterialTheme.typography.headlineMedium) } } }
        item { Text("Alumnos", style = MaterialTheme.typography.titleMedium) }
        item { OrderPicker(sort, choices, ascending, { sort = it }) { ascending = !ascending } }
        // The loading text shows only before any overview exists. With earlier data present, the
        // old rows stay visible while busy.
        if (data == null && c.busy) item { Text("Cargando...") }
        if (data != null && rows.isEmpty()) item { Text("Sin datos") }
        val sorted = ordered(rows, sort, ascending)
        // Rows are keyed by their "id" string, so ids must be unique within the list, as lazy
        // lists reject duplicate keys.
        items(sorted.size, key = { index -> string(sorted[index], "id") }) { index -> AttendanceRow(sorted[index], c) }
    }
}

@Composable fun PunctualityScreen(c: SchoolController) {
    // false shows the per-pupil punctuality rows, and true shows the pickup rows per person.
    var people by remember { mutableStateOf(false) }
    // Keyed on people, so switching dataset resets the key to "late_pickups", which appears in
    // both choice lists.
    var sort by remember(people) { mutableStateOf("late_pickups") }
    // Direction has no key, so it carries over when the dataset is switched.
    var ascending by remember { mutableStateOf(false) }
    // Holds which end of the date range is being edited: "from", "to", or null when no date dialog
    // is open.
    var picking by remember { mutableStateOf<String?>(null) }
    val rows = if (people) c.pickupPeople else c.punctuality
    val choices = if (people) listOf("full_name" to "Nombre", "pickups" to "Recogidas", "late_pickups" to "Recogidas tarde", "pickup_delay_minutes" to "Demora acumulada", "longest_pickup_delay" to "Mayor demora") else listOf("full_name" to "Nombre", "attendance_days" to "Días registrados", "late_arrivals" to "Llegadas tarde", "late_pickups" to "Recogidas tarde", "pickup_delay_minutes" to "Demora acumulada")
    LazyColumn(Modifier.fillMaxSize().testTag("punctuality_screen"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Text("Puntualidad", style = MaterialTheme.typography.headlineSmall) }
        item { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { OutlinedButton({ picking = "from" }, Modifier.weight(1f)) { Text("Desde\n${day(c.punctualityFrom)}") }; OutlinedButton({ picking = "to" }, Modifier.weight(1f)) { Text("Hasta\n${day(c.punctualityTo)}") } } }
        // itemShape(index, 2) gives each of the two segments its position-dependent corner shape.
        item { SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { listOf(false to "Alumnos", true to "Personas").forEachIndexed { index, item -> SegmentedButton(people == item.first, { people = item.first }, SegmentedButtonDefaults.itemShape(index, 2)) { Text(item.second) } } } }
        item { OrderPicker(sort, choices, ascending, { sort = it }) { ascending = !ascending } }
        // There is no separate loading message here, so any empty list shows "Sin datos".
        if (rows.isEmpty()) item { Text("Sin datos") }
        val sorted = ordered(rows, sort, ascending)
        items(sorted.size, key = { index -> string(sorted[index], "id") }) { index -> PunctualityRow(sorted[index], people) }
    }
    // The dialog is composed outside the LazyColumn, so it appears over the list whenever an end
    // is being picked.
    picking?.let { which ->
        val current = if (which == "from") c.punctualityFrom else c.punctualityTo
        // Dismissing and choosing both clear picking first. The chosen day replaces only the
        // edited end and the other end passes through unchanged, so picking "to" sends the current
        // from date with the new day.
        DateChoice(current, { picking = null }) { day -> picking = null; c.punctualityPeriod(if (which == "from") day else c.punctualityFrom, if (which == "to") day else c.punctualityTo) }
    }
}
