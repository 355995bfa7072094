/*
 * Renders the body of one academy record card inside a Column, picking which fields to show from
 * the tab name it receives. Each branch reads values from the record's JSON through the imported
 * string and number helpers and lays them out with Text and FieldValue. The progress branch also
 * draws a five-segment level bar and offers one button per attached file, opened through
 * openFileRecord with the activity and controller. A tab name that matches no branch renders
 * nothing.
 */
package com.belvirel.schools.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.items
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string

import org.json.JSONObject

/**
 * Because this extends ColumnScope, it can only be called inside a Column; tab must equal one of
 * the four exact labels below.
 */
@Composable
internal fun ColumnScope.AcademyRecordContent(
    record: JSONObject,
    activity: MainActivity,
    controller: SchoolController,
    tab: String
) {
    when (tab) {
        "Cursos" -> {
            Text(string(record, "language_name", "Curso o taller"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(string(record, "name"), style = MaterialTheme.typography.headlineSmall)
            FieldValue("Nivel", string(record, "level"))
            // The description line is emitted only when it is non-blank, so records without one
            // leave no empty Text.
            if (string(record, "description").isNotBlank()) Text(string(record, "description"))
            Text("${number(record, "groups")} grupos", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        "Progreso" -> {
            // optInt returns 0 when "level" is missing or not numeric, and coerceIn keeps the
            // value within 0..4 so it can index the five labels below. For example, 7 becomes 4
            // and -1 becomes 0.
            val score = record.optInt("level").coerceIn(0, 4)
            // Any stage other than "diagnostic" or "final", including a missing one, is shown as
            // Seguimiento.
            Text("${string(record, "course_name")} · ${when (string(record, "stage")) { "diagnostic" -> "Diagnóstico"; "final" -> "Evaluación final"; else -> "Seguimiento" }}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(string(record, "objective_title"), style = MaterialTheme.typography.titleLarge)
            Text("${string(record, "full_name")} · ${day(string(record, "observed_on"))}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Five-step level bar with the current level highlighted
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // Only the segment whose index equals score is highlighted, not the ones before
                // it; a score of 2 lights the third segment alone.
                repeat(5) { index ->
                    Surface(shape = RoundedCornerShape(4.dp), color = if (index == score) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier
                        .weight(1f)
                        .height(7.dp)) {}
                }
            }
            // The five labels line up with the clamped range 0..4, so indexing by score cannot go
            // out of bounds.
            Text("$score · ${listOf("Aún no demostrado", "Con apoyo", "En desarrollo", "Autónomo", "Dominio consistente")[score]}", style = MaterialTheme.typography.labelLarge)
            FieldValue("Evidencia", string(record, "evidence"))
            if (string(record, "feedback").isNotBlank()) FieldValue("Retroalimentación", string(record, "feedback"))
            if (string(record, "next_steps").isNotBlank()) FieldValue("Siguientes pasos", string(record, "next_steps"))
            Text(string(record, "author_name"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // optBoolean yields false when the flag is absent, so the correction notice appears
            // only when it is explicitly true.
            if (record.optBoolean("superseded")) Text("Este registro tiene una corrección posterior.", style = MaterialTheme.typography.labelMedium)
            // optJSONArray returns null when "files" is absent or not an array, and the safe calls
            // then render no buttons. A false result from openFileRecord shows a short toast
            // instead.
            record.optJSONArray("files")?.items()?.forEach { file ->
                TextButton(onClick = { if (!openFileRecord(activity, controller, file)) Toast.makeText(activity, "No fue posible abrir el archivo", Toast.LENGTH_SHORT).show() }) { Text(fileLabel(file)) }
            }
        }
        "Planeación" -> {
            Text("${day(string(record, "day"))} · ${string(record, "group_name")}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(string(record, "topic"), style = MaterialTheme.typography.titleLarge)
            Text(string(record, "teacher_name"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Each pair maps a JSON key to its heading, and the list order fixes the display
            // order; blank sections are skipped.
            listOf("objectives" to "Objetivos", "activities" to "Actividades", "resources" to "Recursos", "homework" to "Tarea").forEach { (key, label) ->
                if (string(record, key).isNotBlank()) FieldValue(label, string(record, key))
            }
            val status = string(record, "status")
            // Any status other than "published" or "completed", including a missing one, is shown
            // as Borrador.
            Text(if (status == "published") "Lista para clase" else if (status == "completed") "Realizada" else "Borrador", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        }
        "Salarios" -> {
            Text(string(record, "full_name"), style = MaterialTheme.typography.titleLarge)
            Text(string(record, "concept"))
            FieldValue("Periodo", "${day(string(record, "starts_on"))} a ${day(string(record, "ends_on"))}")
            FieldValue("Importe", money(number(record, "amount_cents")))
            FieldValue("Pagado", money(number(record, "paid_cents")))
            // The pending figure is derived rather than read from the record; for example, amount
            // 150000 and paid 100000 pass 50000 to money.
            FieldValue("Pendiente", money(number(record, "amount_cents") - number(record, "paid_cents")))
        }
    }
}
