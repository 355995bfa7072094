/*
 * Renders the activity feed as a scrolling list of cards and opens a form for adding a note. The
 * only local state is the creating flag. The header action sets it, and it is cleared either by
 * the form's dismiss callback or once the save mutation completes. Saving posts to a notes path
 * scoped to the chosen student id.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.json
import com.belvirel.schools.data.string

// Activity list with its empty state, and the form that records a new note for a student.
@Composable
fun ActivityScreen(c: SchoolController) {
    // remember keeps the flag across recompositions, so the form stays open while the list
    // redraws.
    var creating by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            // Learners get null instead of an action label, while the click handler is passed
            // either way.
            SectionTitle("Sus días, a detalle", if (c.isLearner) null else "Nueva") { creating = true }
            Text("La historia de sus días, con cada detalle.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The placeholder only appears when the list is empty, in which case the items call below
        // adds no rows.
        if (c.activity.isEmpty()) item { Empty("El aprendizaje tiene su propio ritmo.") }
        items(c.activity) { a ->
            SurfaceCard(Modifier) {
                // Entries flagged important show their type in the error color; all others use
                // primary.
                Text(a.string("type").uppercase(), color = if (a.optBoolean("important")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(10.dp))
                Text(a.string("summary"), fontWeight = FontWeight.Bold)
                // A blank body adds no row, and a long body is cut to three lines.
                if (a.string("body").isNotBlank()) Text(a.string("body"), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3)
                Spacer(Modifier.height(8.dp))
                Text("Para ${a.string("student_name")} · Registrado por ${a.string("author_name")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // The choice lists map stored values to labels, with student ids paired to full names. The
    // important select defaults to "false", and its string is turned back into a boolean only when
    // the request body is built.
    if (creating) RecordForm(c, "Nueva novedad", listOf(
        FormField("student_id", "Alumno", choices = c.students.map { it.string("id") to it.string("full_name") }),
        FormField("body", "¿Qué pasó?", multiline = true),
        FormField("important", "Requiere atención", "false", choices = listOf("false" to "Observación", "true" to "Atención importante")),
    ), { creating = false }, onSave = { c.mutation("students/${it.string("student_id")}/notes", body = json("body" to it.string("body"), "important" to (it.string("important") == "true"))) { creating = false } })
}
