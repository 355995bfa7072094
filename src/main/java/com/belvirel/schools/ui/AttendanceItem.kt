/*
 * Renders one attendance record held in a JSONObject as Compose UI: entry and exit columns with
 * times and guardian names, red late notices, and one button per recorded signature. Values are
 * read through the string and number helpers, and times are formatted by hour. A tapped button
 * passes the activity, controller, record, signature key and label to openAttendanceFile. Several
 * sibling nodes are emitted with no wrapping container, so the caller's layout decides how they
 * stack.
 */
package com.belvirel.schools.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import org.json.JSONObject

// Attendance entry for one pupil: entry and exit times with guardian names,
// late notices and buttons for the recorded signatures.
@Composable fun AttendanceItem(a: JSONObject, c: SchoolController) {
    // The safe cast yields null when the host is not a MainActivity; that null is passed on to
    // openAttendanceFile instead of stopping rendering.
    val activity = LocalActivity.current as? MainActivity
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text("Entrada", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            // The tnum feature asks for tabular figures, so every digit takes one width and the
            // entry and exit times line up.
            Text(hour(string(a, "entry_at")), style = MaterialTheme.typography.headlineSmall.copy(fontFeatureSettings = "tnum"))
            Text(string(a, "entry_guardian_name"), style = MaterialTheme.typography.bodySmall)
        }
        Column(Modifier.weight(1f)) {
            Text("Salida", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(hour(string(a, "exit_at")), style = MaterialTheme.typography.headlineSmall.copy(fontFeatureSettings = "tnum"))
            Text(string(a, "exit_guardian_name"), style = MaterialTheme.typography.bodySmall)
        }
    }
    // optBoolean gives false when the key is absent, so the notice appears only when the record
    // flags lateness.
    if (a.optBoolean("entry_late")) Text("Llegada fuera de horario · ${number(a, "entry_delay_minutes")} min", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    if (a.optBoolean("exit_late")) Text("Recogida fuera de horario · ${number(a, "exit_delay_minutes")} min", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.Top) {
        // A button appears only for a non-blank signature id, and each passes its own key and
        // label, so one handler serves both signatures.
        listOf("entry_signature_id" to "Firma de entrada", "exit_signature_id" to "Firma de salida").forEach { (key, label) ->
            if (string(a, key).isNotBlank()) TextButton({ openAttendanceFile(activity, c, a, key, label) }) { Text(label) }
        }
    }
}
