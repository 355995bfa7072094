/*
 * Shows either the list of groups or, while the controller is on the group page with a selected
 * group, that group's detail card and its students. Two local states, adding and editing, decide
 * whether the shared group form is open and whether it creates or edits. Submitting sends the form
 * body through c.mutation, and both dismissing and the mutation's completion callback clear those
 * states.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import org.json.JSONObject

@Composable
fun GroupsScreen(c: SchoolController) {
    // Holds the group record being edited; null means no edit is in progress.
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Only show a single group's detail while on the group page
    val group = c.selectedGroup.takeIf { c.page == Page.GROUP }
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // group is null either when nothing is selected or when the page is not Page.GROUP, so the
        // list shows in both cases.
        if (group == null) {
            item {
                // Only admins get an action label; its callback sets adding, which opens the form
                // in create mode.
                SectionTitle(
                    "Aprender juntos",
                    if (c.isAdmin) "Nuevo grupo" else null,
                    { adding = true },
                )
                Text(
                    "Cada grupo tiene su propio ritmo.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            items(c.groups) { g ->
                SurfaceCard {
                    SectionTitle(g.string("name"))
                    FieldValue("Docente", g.string("teacher_name"))
                }
            }
        } else {
            item {
                SurfaceCard(color = MaterialTheme.colorScheme.primaryContainer) {
                    // For admins, the action puts this group into editing, so the form opens
                    // prefilled with its values.
                    SectionTitle(
                        group.string("name"),
                        if (c.isAdmin) "Editar" else null,
                        { editing = group },
                    )
                    FieldValue("Docente", group.string("teacher_name"))
                    Text(
                        group.string("school_year"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            item {
                SectionTitle(if (c.isLearner) "Tus hijos en este grupo" else "Integrantes")
            }
            // Students are matched by comparing their group_id string with the group's id string,
            // so only members of this group are listed.
            items(c.students.filter { it.string("group_id") == group.string("id") }) { student ->
                SurfaceCard {
                    Text(student.string("full_name"))
                }
            }
        }
    }
    if (adding || editing != null) {
        // Reads editing once, so the fields and the submit callback use the same record; null here
        // means create mode.
        val old = editing
        // Entry and exit times keep their first five characters, e.g. "08:00:00" becomes "08:00";
        // a new group's school year defaults to "2026-2027".
        RecordForm(
            c,
            if (old == null) "Nuevo grupo" else "Editar grupo",
            listOf(
                FormField("name", "Nombre", old?.string("name") ?: ""),
                FormField("school_year", "Ciclo escolar", old?.string("school_year") ?: "2026-2027"),
                FormField(
                    "teacher_id",
                    "Docente",
                    old?.string("teacher_id") ?: "",
                    choices = c.employees.map { it.string("id") to it.string("full_name") },
                ),
                FormField("entry_time", "Entrada", old?.string("entry_time")?.take(5) ?: "", false),
                FormField("exit_time", "Salida", old?.string("exit_time")?.take(5) ?: "", false),
            ),
            {
                // Clearing both flags on dismiss makes the condition above false, which closes the
                // form.
                adding = false
                editing = null
            },
        ) { b ->
            if (old != null) {
                // Edits carry the loaded record's revision in the body.
                b.put("revision", old.number("revision"))
            }
            // New groups POST to "groups" and edits PATCH "groups/" plus the id; the callback
            // closes the form.
            c.mutation(
                if (old == null) "groups" else "groups/" + old.string("id"),
                if (old == null) "POST" else "PATCH",
                b,
            ) {
                adding = false
                editing = null
            }
        }
    }
}
