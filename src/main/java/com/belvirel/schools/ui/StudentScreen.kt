/*
 * Renders one student's record from the controller's loaded detail object as a single scrolling
 * list. The list shows identity, emergency and guardian data, notes, attendance, charges,
 * payments, documents and recent changes. Local boolean flags decide which form or dialog overlays
 * the list, and each form's cancel or success callback clears its own flag. All writes go through
 * the controller, via mutation or saveRecordWithPhoto, while photo and document capture is handed
 * to the hosting MainActivity. The isAdmin and isLearner role flags decide which actions appear.
 */
package com.belvirel.schools.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoGraph
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.items
import com.belvirel.schools.data.json
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import org.json.JSONObject

@Composable
fun StudentScreen(c: SchoolController, onFile: (String, String, String) -> Unit) {
    // With no detail loaded the screen renders nothing at all, so every later read can treat s as
    // non-null.
    val s = c.detail ?: return
    // The cast is safe, so if the host is not MainActivity the photo and document buttons silently
    // do nothing, because those calls go through ?.
    val activity = LocalActivity.current as? MainActivity
    // These four flags are remembered with no key, so they survive recomposition but are not reset
    // when a different student's detail is loaded.
    var editing by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf(false) }
    var correction by remember { mutableStateOf(false) }
    var chosenNote by remember { mutableStateOf<JSONObject?>(null) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item {
            SurfaceCard(color = pupilSurface()) {
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    PhotoAvatar(c, s.string("photo_id"), s.string("full_name"), s.string("gender"), 72.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(s.string("full_name"), style = MaterialTheme.typography.headlineSmall)
                        // The school slug "moonbelly" replaces the group line with a fixed label;
                        // the same check adds the learning-progress card below and removes the
                        // group field from the edit form.
                        Text(if (c.school?.string("slug") == "moonbelly") "Expediente académico" else s.string("group_name", "Sin grupo asignado"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    FieldValue("Matrícula", s.string("enrollment_number"))
                    // Age uses the first 10 characters of birth_date as an ISO date and counts
                    // whole years up to c.today. For example, 2015-09-03 against 2024-09-02 gives
                    // "8 años". An empty or malformed date, or an unparsable today, falls back to
                    // "Sin registro".
                    FieldValue("Edad", runCatching { Period.between(LocalDate.parse(s.string("birth_date").take(10)), LocalDate.parse(c.today)).years.toString() + " años" }.getOrDefault("Sin registro"))
                    FieldValue("Sangre", s.string("blood_type"))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    FieldValue("Fecha de nacimiento", day(s.string("birth_date")))
                    // Only the exact values "female" and "male" are translated; anything else,
                    // including an empty value, shows "Sin registro".
                    FieldValue("Género", if (s.string("gender") == "female") "Femenino" else if (s.string("gender") == "male") "Masculino" else "Sin registro")
                }
                if (c.isAdmin) TextButton({ editing = true }) { Text("Editar expediente") }
                // Photo correction is handed to the activity with the "student" kind and this
                // record's id; the screen itself does not refresh afterwards.
                if (c.isAdmin) TextButton({ activity?.recordPhoto("student", s.string("id")) }) { Text("Corregir foto") }
            }
        }
        if (c.school?.string("slug") == "moonbelly") item {
            SurfaceCard(color = MaterialTheme.colorScheme.primaryContainer) {
                MenuRow(Icons.Outlined.AutoGraph, "Progreso de aprendizaje", "Diagnóstico, evidencias y próximos pasos") { c.navigate(Page.ACADEMY) }
            }
        }
        item { SectionTitle("Emergencia") }
        // Allergies, medications and conditions are always shown even when blank, but the
        // observations row appears only when notes is non-empty.
        item { SurfaceCard { FieldValue("Alergias", s.string("allergies")); HorizontalDivider(); FieldValue("Medicamentos", s.string("medications")); HorizontalDivider(); FieldValue("Condiciones médicas", s.string("medical_conditions")); if (s.string("notes").isNotEmpty()) { HorizontalDivider(); FieldValue("Observaciones", s.string("notes")) } } }
        item { SectionTitle("Responsables") }
        // A guardian's relationship is shown as a label with an empty value, and the link detail
        // appears only when present; a missing guardians array yields no cards.
        items(s.optJSONArray("guardians")?.items() ?: emptyList()) { g -> SurfaceCard { Text(g.string("full_name"), style = MaterialTheme.typography.titleMedium); FieldValue(g.string("relationship"), ""); FieldValue("Teléfono", g.string("phone")); FieldValue("Correo", g.string("email")); g.string("relationship_detail").takeIf { it.isNotEmpty() }?.let { FieldValue("Detalle del vínculo", it) } } }
        // The emergency card is added only when the contact has a non-blank name, and its label
        // defaults to "Contacto" when no relationship is given.
        s.optJSONObject("emergency_contact")?.takeIf { it.string("name").isNotBlank() }?.let { contact ->
            item { SurfaceCard {
                Text("En caso de emergencia", style = MaterialTheme.typography.titleMedium)
                FieldValue(contact.string("relationship", "Contacto"), contact.string("name"))
                FieldValue("Teléfono", contact.string("phone"))
            } }
        }
        (s.optJSONArray("relatives")?.items() ?: emptyList()).takeIf { it.isNotEmpty() }?.let { relatives ->
            item { SurfaceCard {
                Text("Familiares en el colegio", style = MaterialTheme.typography.titleMedium)
                // Only "sibling" and "cousin" get specific labels; any other relationship value is
                // shown as "Familiar".
                relatives.forEach { relative ->
                    Text("${relative.string("full_name")} · ${when (relative.string("relationship")) {
                        "sibling" -> "Hermano/a"
                        "cousin" -> "Primo/a"
                        else -> "Familiar"
                    }}", style = MaterialTheme.typography.bodyMedium)
                }
            } }
        }
        // Only learners can request a correction, and the request opens the form built further
        // down.
        if (c.isLearner) item { OutlinedButton({ correction = true }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) { Text("Solicitar corrección") } }
        // For learners the action label is null, so the "Nueva novedad" action is hidden even
        // though the click handler is still passed.
        item { SectionTitle("Su día, a detalle", if (!c.isLearner) "Nueva novedad" else null) { note = true } }
        if (c.notes.isEmpty()) item { SurfaceCard { Muted("Cuando ocurra una novedad, aparecerá aquí.") } }
        // Tapping a note stores it in chosenNote, which opens the follow-up dialog at the end of
        // the function.
        items(c.notes) { n -> NoteCard(n) { chosenNote = it } }
        item { SectionTitle("Asistencia") }
        if (c.attendance.isEmpty()) item { SurfaceCard { Muted("No hay registros recientes de asistencia.") } }
        // At most the first 12 attendance records are shown; the empty message appears only when
        // the whole list is empty.
        items(c.attendance.take(12)) { a -> SurfaceCard { Text(day(a.string("date")), style = MaterialTheme.typography.titleMedium); FieldValue("Estado", a.string("status")); if (a.string("note").isNotEmpty()) FieldValue("Observación", a.string("note")) } }
        if (c.isAdmin || c.isLearner) {
            item { SectionTitle("Pagos") }
            // A charge matches this student by student_id, falling back to the charge's own id
            // when student_id is absent; only the first 12 matches are shown.
            val learnerCharges = c.tuition.filter { it.string("student_id", it.string("id")) == s.string("id") }
            items(learnerCharges.take(12)) { charge ->
                SurfaceCard {
                    // The title falls back from concept to title to "Colegiatura".
                    val scheduled = charge.string("concept", charge.string("title", "Colegiatura"))
                    Text("$scheduled · ${charge.string("period")}", style = MaterialTheme.typography.titleMedium)
                    FieldValue("Saldo", money(charge.number("balance")))
                    FieldValue("Vencimiento", day(charge.string("due_date")))
                }
            }
        }
        if (c.isAdmin || c.isLearner) {
            item { SectionTitle("Historial de pagos") }
            // Payments are not capped like charges, and the amount is shown as its raw string,
            // whereas the charge balance goes through money().
            items(c.payments.filter { it.string("student_id") == s.string("id") }) { p -> SurfaceCard { Text(p.string("concept", "Pago"), style = MaterialTheme.typography.titleMedium); FieldValue("Monto", p.string("amount")); FieldValue("Comprobante", day(p.string("paid_on"))); FieldValue("Método", paymentMethod(p.string("method"))); FieldValue("Verificación", paymentVerification(p.string("verification_status"))); if (p.string("provider_reference").isNotEmpty()) FieldValue("Referencia", p.string("provider_reference")) } }
        }
        val files = s.optJSONArray("files")?.items() ?: emptyList()
        // Only admins get the "Adjuntar" action, which asks the activity to record a document
        // against this student.
        item { SectionTitle("Documentos", if (c.isAdmin) "Adjuntar" else null) { activity?.recordDocument("student", s.string("id")) } }
        if (files.isEmpty()) item { SurfaceCard { Muted("No hay documentos registrados.") } }
        // Opening a file passes the controller's file endpoint, the original name and the MIME
        // type to the caller's onFile handler.
        items(files) { f -> TextButton({ onFile(c.endpointFile(f.string("id")), f.string("original_name"), f.string("mime_type")) }) { Text(f.string("original_name")) } }
        item { SectionTitle("Registro de cambios") }
        // Only the first 8 entries of the controller's change list are shown.
        items(c.changes.take(8)) { ch -> SurfaceCard { Text(ch.string("action"), style = MaterialTheme.typography.titleMedium); FieldValue("Actor", ch.string("actor_name")); FieldValue("Momento", stamp(ch.string("occurred_at"))); Text(ch.string("detail_text"), style = MaterialTheme.typography.bodyMedium) } }
    }
    if (editing) {
        val savedRecordKey = s.string("id")
        // Keying remember on the student id resets the chosen photo and the record snapshot
        // whenever a different student is edited.
        var editPhoto by remember(savedRecordKey) { mutableStateOf<ByteArray?>(null) }
        // savedRecord starts as s and is replaced by the record the photo-save callback returns,
        // so a later save uses the latest record.
        var savedRecord by remember(savedRecordKey) { mutableStateOf<JSONObject?>(s) }
        // For "moonbelly" no group field is offered; otherwise the choice list starts with the
        // empty id labelled "Sin grupo", followed by every group.
        val editableFields = if (c.school?.string("slug") == "moonbelly") emptyList() else {
            val selectedGroup = s.string("group_id")
            listOf(FormField("group_id", "Grupo", selectedGroup, false, listOf("" to "Sin grupo") + c.groups.map { it.string("id") to it.string("name") }))
        }
        // When record photos are enabled, the save goes through saveRecordWithPhoto with the
        // current snapshot and the picked bytes. Otherwise the revision number read from s is
        // added to the body and the body is sent as a PATCH to the student's path. Either path
        // closes the form on success.
        RecordForm(c, "Editar expediente", studentFields(s) + editableFields, { editing = false }, additionalContent = {
            if (c.hasRecordPhotos) RecordPhotoField(c, editPhoto, s.string("photo_id"), "Foto del alumno") { picked -> editPhoto = picked }
        }) { body ->
            if (c.hasRecordPhotos) c.saveRecordWithPhoto("student", savedRecord, body, editPhoto, { record -> savedRecord = record }) { editing = false } else { body.put("revision", s.number("revision")); c.mutation("students/${s.string("id")}", "PATCH", body) { editing = false } }
        }
    }
    // Priority is kept as the strings "true" and "false" in the form and converted to a JSON
    // boolean before being sent to the student's notes path.
    if (note) RecordForm(c, "Nueva novedad", listOf(FormField("body", "¿Qué pasó?", multiline = true), FormField("important", "Prioridad", "false", choices = listOf("false" to "Observación", "true" to "Atención importante"))), { note = false }) { b -> c.mutation("students/${s.string("id")}/notes", body = json("body" to b.string("body"), "important" to (b.string("important") == "true"))) { note = false } }
    // The request id is remembered only while the form is shown, so resubmitting within one
    // opening reuses the same id, while reopening the form generates a new one.
    if (correction) { val requestId = remember { UUID.randomUUID().toString() }; RecordForm(c, "Solicitar corrección", listOf(FormField("field_name", "Dato a corregir", choices = listOf("full_name" to "Nombre", "allergies" to "Alergias", "medications" to "Medicamentos", "medical_conditions" to "Condiciones médicas", "blood_type" to "Tipo de sangre", "notes" to "Observaciones")), FormField("proposed_value", "Dato correcto", multiline = true), FormField("reason", "Motivo de la solicitud", multiline = true)), { correction = false }) { b -> b.put("id", requestId); b.put("student_id", s.string("id")); c.mutation("changes", body = b) { correction = false } } }
    chosenNote?.let { picked ->
        val note = c.notes.firstOrNull { it.string("id") == picked.string("id") } ?: picked
        var revising by remember { mutableStateOf(false) }
        // The scrollable body is capped at 420 dp. "Crear corrección" appears only for
        // non-learners who are admins or the note's author, matched by author_id against the
        // bootstrap actor_id. A correction does not edit the note: it posts a new note carrying
        // revision_of and the original important flag.
        if (!revising) AlertDialog(onDismissRequest = { chosenNote = null }, title = { Text("Ficha de seguimiento") }, text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) { Text(note.string("body")); FieldValue("Registrada", stamp(note.string("created_at"))); FieldValue("Autor", note.string("author_name")); FieldValue("Ocurrió", stamp(note.string("occurred_at"))); note.optJSONArray("files")?.items()?.forEach { file -> TextButton({ onFile(c.endpointFile(file.string("id")), file.string("original_name"), file.string("mime_type")) }) { Text(file.string("original_name")) } } } }, dismissButton = { if (!c.isLearner && (c.isAdmin || note.string("author_id") == c.bootstrap.string("actor_id"))) TextButton({ revising = true }) { Text("Crear corrección") } }, confirmButton = { TextButton({ chosenNote = null }) { Text("Cerrar") } })
        else RecordForm(c, "Corregir novedad", listOf(FormField("body", "Texto corregido", note.string("body"), multiline = true)), { chosenNote = null }) { body -> body.put("revision_of", note.string("id")); body.put("important", note.optBoolean("important")); c.mutation("students/${s.string("id")}/notes", body = body) { chosenNote = null } }
    }
}
