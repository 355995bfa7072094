/*
 * Two composable screens for the academy area, each loading JSON lists through the controller's
 * API under its path prefix and rendering them as cards in a LazyColumn. AcademyScreen picks an
 * endpoint from the selected tab, clears the previous rows, then refetches whenever the user,
 * school, tab or retry counter changes. AcademyGroupsScreen shows either the group list or one
 * group's enrollments, depending on the controller's page and selected group. It refetches when
 * the controller's busy flag changes, and opens form dialogs that submit through the controller's
 * mutation call.
 */
package com.belvirel.schools.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoGraph
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.items
import com.belvirel.schools.data.string
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Shows academy records under role-dependent tabs, with loading, error-with-retry and empty states
 * drawn above the rows.
 */
@Composable fun AcademyScreen(c: SchoolController) {
    // Learners get two tabs, non-learners also get planning, and admins also get salaries, so an
    // admin who is not a learner sees four.
    val tabs = listOf("Cursos", "Progreso") +
        (if (!c.isLearner) listOf("Planeación") else emptyList()) +
        (if (c.isAdmin) listOf("Salarios") else emptyList())
    // Keyed on user and school, so switching either resets the tab to progress and drops rows that
    // belong to the old account.
    var tab by remember(c.userId, c.schoolId) { mutableStateOf("Progreso") }
    var rows by remember(c.userId, c.schoolId) { mutableStateOf(emptyList<JSONObject>()) }
    var agreements by remember(c.userId, c.schoolId) { mutableStateOf(emptyList<JSONObject>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping this counter reruns the load effect even when the tab has not changed.
    var reload by remember { mutableIntStateOf(0) }
    val activity = LocalActivity.current as? MainActivity
    // Changing any key cancels the running request and starts a new one, so only the latest tab's
    // result is written.
    LaunchedEffect(c.userId, c.schoolId, tab, reload) {
        // Clearing first keeps the old tab's rows from being drawn through the new tab's card
        // layout while the request is pending.
        loading = true; error = null; rows = emptyList(); agreements = emptyList()
        try {
            // Any tab without an explicit mapping, which here is only progress, falls through to
            // the progress endpoint.
            val endpoint = when (tab) { "Cursos" -> "courses"; "Planeación" -> "plans"; "Salarios" -> "salary"; else -> "progress" }
            val result = c.api.request(c.prefix + endpoint)
            if (tab == "Salarios") {
                // Salaries is the only endpoint read as an object holding two arrays. A different
                // shape fails the cast and surfaces as the error message.
                val salary = result as JSONObject
                // A missing array becomes an empty list rather than an error.
                rows = salary.optJSONArray("charges")?.let { items(it) } ?: emptyList()
                agreements = salary.optJSONArray("agreements")?.let { items(it) } ?: emptyList()
            } else rows = items(result)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "No pudimos cargar los registros" } finally { loading = false }
    }
    LazyColumn(modifier = Modifier.testTag("academy_screen"), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Text("Cada avance\ncuenta.", style = MaterialTheme.typography.headlineLarge); Spacer(Modifier.height(8.dp)); Text(if (c.isStudent) "Tu aprendizaje, con evidencia y próximos pasos." else "Cursos, aprendizajes y cada nueva etapa en Lumora.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        item { Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { tabs.forEach { value -> FilterChip(selected = value == tab, onClick = { tab = value }, label = { Text(value) }, modifier = Modifier.testTag("academy_tab_" + value)) } } }
        if (loading) item { LoadingRow() }
        // Retry only increments the reload counter; the effect does the rest.
        error?.let { item { MessageBox(it, true); TextButton(onClick = { reload += 1 }) { Text("Reintentar") } } }
        // For salaries the empty state appears only when both charges and agreements are empty.
        if (!loading && error == null && rows.isEmpty() && agreements.isEmpty()) item { EmptyState(when (tab) { "Cursos" -> "Nuevos caminos por abrir"; "Progreso" -> "Conozcamos el punto de partida"; "Planeación" -> "Preparemos la siguiente clase"; else -> "Acuerdos por registrar" }, if (tab == "Progreso") "Las evaluaciones aparecerán con su evidencia y sus siguientes pasos." else "Los registros de la academia aparecerán aquí.", Icons.Outlined.AutoGraph) }
        // Agreement keys get a prefix so an agreement and a charge with the same id can share this
        // LazyColumn without a key clash.
        if (tab == "Salarios") { item { Text("Acuerdos salariales", style = MaterialTheme.typography.headlineSmall) }; items(agreements, key = { "agreement-" + it.string("id") }) { item -> SelectableCard("${item.string("staff_name")} · ${item.string("role")}", "${item.string("period")} · ${item.string("amount_mxn")} · ${item.string("status")}", false, {}) }; item { Text("Cargos generados", style = MaterialTheme.typography.headlineSmall) } }
        // Row ids must be unique within one response, because LazyColumn rejects duplicate keys.
        items(rows, key = { it.string("id") }) { item ->
            when (tab) {
                "Progreso" -> SelectableCard(item.string("student_name") + " · " + item.string("course_name"), item.string("grade") + " · " + item.string("summary") + " · Siguiente: " + item.string("next_step") + if (item.isNull("parent_viewed_at")) "" else " · Familia informada", false, {})
                "Planeación" -> SelectableCard(item.string("title"), item.string("group_name") + " · " + item.string("date") + if (item.isNull("published_at")) " · Borrador" else " · Publicada", false, {})
                "Salarios" -> SelectableCard(item.string("staff_name") + " · " + item.string("period"), item.string("amount_mxn") + " · " + item.string("status") + if (item.isNull("reconciled_movement_id")) "" else " · Conciliado", false, {})
                else -> SelectableCard(item.string("name"), item.string("instruction_mode") + " · " + item.string("region") + if (item.isNull("accreditation_status")) "" else " · " + item.string("accreditation_status"), false, {})
            }
        }
        // Only non-learners see this link. It opens the admin web page through the host activity
        // and does nothing if the activity is not MainActivity.
        if (!c.isLearner) item { TextButton(onClick = { activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://lumora.example/admin/"))) }, modifier = Modifier.fillMaxWidth()) { Text("Administrar académico en la web de Lumora") } }
    }
}

/**
 * Lists groups, or one group's enrollments when the controller is on the group page with a group
 * selected, plus admin forms to add either.
 */
@Composable fun AcademyGroupsScreen(c: SchoolController) {
    // The selection counts only on the group page, so elsewhere the list view is shown even if a
    // group is still selected.
    val group = c.selectedGroup.takeIf { c.page == Page.GROUP }
    val groupId = group?.string("id")
    var enrollments by remember(c.userId, c.schoolId, groupId) { mutableStateOf(emptyList<JSONObject>()) }
    var courses by remember(c.userId, c.schoolId) { mutableStateOf(emptyList<JSONObject>()) }
    var adding by remember { mutableStateOf(false) }
    var enrolling by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Reacting to the busy flag reloads enrollments and courses after a mutation finishes. A
    // successful load clears any earlier failure.
    LaunchedEffect(c.userId, c.schoolId, c.busy, groupId) { try { enrollments = items(c.api.request(c.prefix + "enrollments")); courses = items(c.api.request(c.prefix + "courses")); failure = null } catch (e: CancellationException) { throw e } catch (e: Exception) { failure = e.message } }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Only admins get an action. It opens the new-group form on the list view or the
        // enrollment form on a group's view.
        item { SectionTitle(group?.string("name") ?: "Aprender en compañía", if (c.isAdmin) if (group == null) "Nuevo grupo" else "Inscribir" else null, { if (group == null) adding = true else enrolling = true }); group?.let { Text(it.string("course_name"), color = MaterialTheme.colorScheme.onSurfaceVariant) } }
        failure?.let { item { MessageBox(it, true) } }
        if (group == null) items(c.groups, key = { it.string("id") }) { item -> SelectableCard(item.string("name"), item.string("course_name") + " · " + item.string("teacher_name") + " · " + item.string("starts_on") + " a " + item.string("ends_on"), item.optBoolean("active"), { c.selectGroup(item) }) }
        else {
            // All of the school's enrollments are fetched, then narrowed here to the selected
            // group.
            val rows = enrollments.filter { it.string("group_id") == group.string("id") }
            if (rows.isEmpty()) item { EmptyState("Matrícula lista", "Inscribe alumnos activos y define su mensualidad.", Icons.Outlined.School) }
            items(rows, key = { it.string("id") }) { item -> SelectableCard(item.string("student_name"), item.string("monthly_amount") + " · desde " + item.string("starts_on") + " · día " + item.opt("due_day"), item.optBoolean("active"), {}) }
        }
    }
    // Courses without an active flag are offered as active. Success closes the dialog through the
    // mutation's completion callback.
    if (adding) RecordForm(c, "Nuevo grupo", listOf(FormField("name", "Nombre del grupo"), FormField("course_id", "Curso", choices = courses.filter { it.optBoolean("active", true) }.map { it.string("id") to it.string("name") }), FormField("starts_on", "Inicio", c.today, required = false, date = true), FormField("ends_on", "Fin previsto", required = false, date = true)), { adding = false }) { body -> c.mutation("groups", body = body) { adding = false } }
    if (enrolling && group != null) {
        // The id stays fixed while the form is open, so repeated submits send the same enrollment
        // id. Reopening the form creates a new one.
        val enrollmentId = remember { UUID.randomUUID().toString() }
        RecordForm(c, "Inscribir a un alumno", listOf(FormField("student_id", "Alumno", choices = c.students.map { it.string("id") to it.string("full_name") }), FormField("starts_on", "Inicio", c.today, date = true), FormField("monthly", "Mensualidad acordada (MXN)", required = false), FormField("due_day", "Día de vencimiento", "5")), { enrolling = false }) { body ->
            try {
                // The peso text is removed from the body and, when not blank, sent as cents. For
                // example, "1250.5" becomes 125050, while "12.345" has a fraction of a cent, so
                // longValueExact throws and the catch reports the input error.
                val amount = body.string("monthly"); body.remove("monthly")
                // The agreed amount in pesos is sent as whole cents.
                if (amount.isNotBlank()) body.put("monthly_cents", BigDecimal(amount).movePointRight(2).longValueExact())
                // A day such as "5" is sent as an integer; non-numeric text throws and lands in
                // the same catch. The group id comes from the open group, not from the form.
                body.put("due_day", body.string("due_day").toInt()); body.put("id", enrollmentId); body.put("group_id", group.string("id"))
                // The form closes only when the mutation reports success; on failure it stays open
                // with the same enrollment id.
                c.mutation("enrollments", body = body) { enrolling = false }
            } catch (e: Exception) { c.reportError("Revisa el importe y el día de vencimiento") }
        }
    }
}
