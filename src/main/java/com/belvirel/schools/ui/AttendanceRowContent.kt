/*
 * Renders the body of one attendance summary from a JSON row: a header with avatar, name, group
 * and rate, then a row of counts, then a "Ver historial" label. The content is an extension on
 * ColumnScope, so it must be called from inside a Column, which stacks these three parts
 * vertically.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string
import org.json.JSONObject

internal class AttendanceRowContent(
    private val controller: SchoolController,
    private val row: JSONObject,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            PhotoAvatar(controller, string(row, "photo_id"), string(row, "full_name"))
            // weight(1f) gives the name column all the width left after the avatar and the rate,
            // which pushes the rate to the right edge.
            Column(Modifier.weight(1f)) {
                Text(string(row, "full_name"), style = MaterialTheme.typography.titleSmall)
                Text(
                    string(row, "group_name", "Sin grupo"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(rate(row), style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Late arrivals count as attendances
            FieldValue("Asistencias", (row.optInt("present") + row.optInt("late")).toString())
            FieldValue("Faltas", row.optInt("absent").toString())
            FieldValue("Retardos", row.optInt("late").toString())
        }
        Text("Ver historial", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
    }
}
