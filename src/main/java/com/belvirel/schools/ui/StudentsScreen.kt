/*
 * Renders the student records screen as one lazy column: a header with a role-dependent title, a
 * record count and a search field, then the filtered student rows or an empty state. The search
 * text and the add-form flag live in remembered local state, so each keystroke recomposes the
 * column and refilters the controller's student list. For admins, SectionTitle gets an "Agregar"
 * action that sets the flag, and StudentRecordForm is shown until its callback clears it.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.searchKey
import com.belvirel.schools.data.string

@Composable
internal fun Metric(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        // The "tnum" font feature asks for tabular figures, so every digit has the same width and
        // values in neighbouring metrics line up.
        Text(value, style = MaterialTheme.typography.headlineMedium.copy(fontFeatureSettings = "tnum"))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun StudentsScreen(c: SchoolController) {
    var search by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            // Branches are checked in order, so a user who is both student and learner gets the
            // student title, and the school slug is consulted only when neither role applies.
            SectionTitle(when {
                c.isStudent -> "Mi expediente"
                c.isLearner -> "Mis hijos"
                c.school?.string("slug") == "moonbelly" -> "Cada alumno, una historia."
                else -> "Sus pequeños\ngrandes mundos."
            }, if (c.isAdmin) "Agregar" else null) { adding = true }
            Spacer(Modifier.height(8.dp))
            // The count uses the full student list, not the search-filtered one, so it does not
            // change while typing.
            Text(if (c.isLearner) "Toda su información, cerca de ti." else "${c.students.size} expedientes en tu escuela.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(18.dp))
            OutlinedTextField(search, { search = it }, modifier = Modifier.fillMaxWidth().testTag("student_search"), label = { Text("Buscar por nombre o número") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, shape = RoundedCornerShape(16.dp))
        }
        // Matches the search text against the student's name or enrollment number
        val list = c.students.filter { searchKey(it.string("full_name")).contains(searchKey(search)) || searchKey(it.string("enrollment_number")).contains(searchKey(search)) }
        // This appears both when the controller has no students and when the search text matches
        // none of them.
        if (list.isEmpty()) item { EmptyState(if (c.isAdmin) "Aquí aparecerán tus alumnos." else "No hay información vinculada a tu perfil", "Cuando el plan o la matrícula esté configurada, tus expedientes se mostrarán aquí con CURP, tutores, grupos y evaluaciones.", Icons.Outlined.School) }
        // Rows are keyed by their "id" string, so those values must be unique, and a row keeps its
        // state when filtering moves it.
        items(list, key = { it.string("id") }) { s -> StudentsListItem(s, c) }
    }
    // Placed outside the LazyColumn and passed a null record; its closing callback resets the
    // flag, which removes the form.
    if (adding) StudentRecordForm(c, null) { adding = false }
}
