/*
 * Renders a scrollable attendance list driven by a SchoolController, which supplies the selected
 * day and the attendance rows and takes day changes through setDay. The only state held here is a
 * local picker flag: the header button sets it, and the date dialog composed after the list clears
 * it. Each row shows the student name here and passes the row and controller to AttendanceItem for
 * the rest.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string

// Attendance screen: lists arrivals and pickups for the selected day and opens a date picker.
@Composable fun AttendanceScreen(c: SchoolController) {
    // The flag is remembered, so it survives recomposition; while it is true, DateChoice is shown.
    var picker by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            SectionTitle("Cada llegada cuenta")
            Text("Y cada recogida, también.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(16.dp))
            OutlinedButton(onClick = { picker = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                // The button label comes from day applied to the controller's current selectedDay.
                Icon(Icons.Outlined.CalendarMonth, null); Spacer(Modifier.width(12.dp)); Text(day(c.selectedDay))
            }
        }
        // When the list is empty, the items call below adds nothing, so this message is the only
        // entry after the header.
        if (c.attendance.isEmpty()) item { Text("No hay registros para este día", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(c.attendance) { row ->
            SurfaceCard {
                // The name is read from the row under the "student_name" key.
                Text(row.string("student_name"), style = MaterialTheme.typography.titleMedium)
                AttendanceItem(row, c)
            }
        }
    }
    // Dismissing only closes the picker and keeps the day. A chosen date goes to c.setDay
    // before the picker closes.
    if (picker) DateChoice(c.selectedDay, { picker = false }) { c.setDay(it); picker = false }
}
