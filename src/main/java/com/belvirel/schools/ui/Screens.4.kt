package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.SchoolController

// Attendance screen: lists arrivals and pickups for the selected day and opens a date picker.
@Composable fun AttendanceScreen(c: SchoolController) {
    // This flag survives recomposition through remember, but a configuration change resets it and
    // closes the picker.
    var picker by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            SectionTitle("Cada llegada cuenta")
            Text("Y cada recogida, también.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(16.dp))
            OutlinedButton(onClick = { picker = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                Icon(Icons.Outlined.CalendarMonth, null); Spacer(Modifier.width(12.dp)); Text(day(c.selectedDay))
            }
        }
        // The empty message sits after the header item, so the date button stays reachable when a
        // day has no records.
        if (c.attendance.isEmpty()) item { Text("No hay registros para este día", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(c.attendance) { row ->
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // The avatar shows the first character of the name, and stays blank when the
                    // name is empty.
                    Surface(Modifier.size(54.dp), RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.secondaryContainer) { Box(contentAlignment = Alignment.Center) { Text(row.student.take(1), fontWeight = FontWeight.Black) } }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(row.student, fontWeight = FontWeight.Black)
                        // The morning marker is appended only when row.morning is true.
                        Text("${row.course} ${row.section}" + if (row.morning) " · Mañana" else "")
                        if (row.observations.isNotEmpty()) Text(row.observations, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Any type other than "Recogida", including an empty or unknown value, is
                        // shown as an arrival.
                        StatusChip(if (row.type == "Recogida") AttendanceType.PICKUP else AttendanceType.ARRIVAL)
                        Text(row.time, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
    // Dismissing only closes the picker and keeps the day. A chosen date is written to c.day
    // before the picker closes.
    if (picker) DateChoice(c.selectedDay, { picker = false }) { c.day = it; picker = false }
}
