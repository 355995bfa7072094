/*
 * Compose screens for reviewing change requests, keeping staff records, inviting users and setting
 * their permissions, editing school settings, and managing the signed-in user's account. Each
 * screen reads lists and flags from the shared SchoolController and renders them in a LazyColumn.
 * Local remembered state (a selected record, or an adding, editing or dialog flag) decides when a
 * RecordForm or AlertDialog opens on top of the list. Submitting passes the form's JSONObject body
 * to a controller call such as mutation or saveProfile, and the trailing lambda given to that call
 * clears the same state to close the dialog. Small helpers turn raw JSON keys, statuses and values
 * into Spanish display text.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.json
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows one change request as a card. Any status other than "approved" or "rejected", including a
 * missing one, reads as "En revisión", and only "rejected" uses the error colour.
 */
@Composable
fun ChangeCard(r: JSONObject, onClick: () -> Unit = {}) = SurfaceCard(onClick = onClick) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(r.string("full_name"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        val status = r.string("status")
        Text(
            when (status) { "approved" -> "Aprobada"; "rejected" -> "Rechazada"; else -> "En revisión" },
            color = if (status == "rejected") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
    }
    // Passes the raw opt value instead of a string so that a JSONObject value, such as an
    // emergency contact, goes through humanValue's object branch.
    FieldValue(fieldLabel(r.string("field_name")), humanValue(r.opt("proposed_value")))
    Text(r.string("reason"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    Text("Solicitada ${stamp(r.string("created_at"))}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    // The school's reply is shown only after review_reason holds text, so pending requests end at
    // the timestamp.
    if (r.string("review_reason").isNotEmpty()) FieldValue("Respuesta del colegio", r.string("review_reason"))
}

/**
 * Turns a proposed value into display text. Null and JSONObject.NULL become "Sin registro". An
 * object keeps its non-blank name, phone and relationship in that order, one per line, so
 * {"name":"X","phone":"","relationship":"Y"} gives "X\nY". An object with none of those keys gives
 * an empty string. Any other value uses toString.
 */
fun humanValue(value: Any?) = when {
    value == null || value == JSONObject.NULL -> "Sin registro"
    value is JSONObject -> listOf("name", "phone", "relationship").mapNotNull { value.string(it).takeIf(String::isNotBlank) }.joinToString("\n")
    else -> value.toString()
}

/**
 * Any key not listed, including an empty one, falls back to "Observaciones".
 */
fun fieldLabel(key: String) = when (key) {
    "full_name" -> "Nombre"
    "gender" -> "Género"
    "birth_date" -> "Fecha de nacimiento"
    "blood_type" -> "Tipo de sangre"
    "allergies" -> "Alergias"
    "medications" -> "Medicamentos"
    "medical_conditions" -> "Condiciones médicas"
    "emergency_contact" -> "Contacto de emergencia"
    else -> "Observaciones"
}

/**
 * Learners and reviewers share this list and differ only in the header text. Tapping a card stores
 * it in selected, which opens the review form below.
 */
@Composable
fun ChangesScreen(c: SchoolController) {
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Text(
                if (c.isLearner) "Tu voz también\ncuida su historia." else "Escuchar, revisar\ny acompañar.",
                style = MaterialTheme.typography.headlineLarge
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (c.isLearner) "Consulta el seguimiento de tus solicitudes."
                else "Confirma los cambios antes de actualizar un expediente.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The header item stays visible, and this placeholder is added only when there are no
        // requests at all.
        if (c.changes.isEmpty()) item {
            Empty("Las solicitudes de cambio aparecerán aquí para que puedas revisarlas.")
        }
        items(c.changes) { r ->
            ChangeCard(r) { selected = r }
        }
    }
    // The review form defaults the decision to "approved". Both closing the form and the
    // mutation's callback reset selected to null, which removes the form.
    selected?.let { r ->
        val fields = listOf(
            FormField(
                "decision", "Decisión", "approved",
                choices = listOf("approved" to "Aprobar corrección", "rejected" to "Rechazar solicitud")
            ),
            FormField("reason", "Explicación para la familia", multiline = true)
        )
        // The review is sent to a path built from the request's id, for example
        // "changes/42/review" for id "42".
        RecordForm(c, "Revisar solicitud", fields, { selected = null }) { body ->
            c.mutation("changes/${r.string("id")}/review", body = body) { selected = null }
        }
    }
}

/**
 * Lists employees and opens one shared form, either to add a new employee or to edit the tapped
 * one.
 */
@Composable
fun StaffScreen(c: SchoolController) {
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var adding by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            SectionTitle("Un equipo que cuida", "Agregar") { adding = true }
            Text("Los expedientes de quienes acompañan cada día.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each card opens the edit form by storing the employee in selected.
        items(c.employees) { e ->
            SurfaceCard(onClick = { selected = e }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PhotoAvatar(c, e.string("photo_id"), e.string("full_name"))
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(e.string("full_name"), style = MaterialTheme.typography.titleLarge)
                        Text(e.string("position"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
    // One form serves both adding and editing. existing is a stable local copy of selected: null
    // means a new employee, otherwise it is the record being edited.
    if (adding || selected != null) {
        val existing = selected
        // Keyed on user, school and record id, so opening a different record or switching account
        // or school drops a photo picked earlier. Adding uses a null id as its key.
        var photo by remember(c.userId, c.schoolId, existing?.string("id")) { mutableStateOf<ByteArray?>(null) }
        // Starts as the opened record, or null when adding. onMetadata replaces it, so a later submit
        // from the same dialog uses the record already returned by the server.
        var saved by remember(c.userId, c.schoolId, existing?.string("id")) { mutableStateOf(existing) }
        // Date fields keep only the first 10 characters of the stored value, so
        // "2020-01-15T00:00:00Z" is prefilled as "2020-01-15".
        val fields = listOf(
            FormField("full_name", "Nombre completo", existing?.string("full_name") ?: ""),
            FormField("position", "Puesto", existing?.string("position") ?: "", required = false),
            FormField("email", "Correo", existing?.string("email") ?: "", required = false),
            FormField("phone", "Teléfono", existing?.string("phone") ?: "", required = false),
            FormField("address", "Domicilio", existing?.string("address") ?: "", required = false, multiline = true),
            FormField("birth_date", "Nacimiento", existing?.string("birth_date")?.take(10) ?: "", required = false, date = true),
            FormField("hire_date", "Fecha de ingreso", existing?.string("hire_date")?.take(10) ?: "", required = false, date = true),
            FormField("notes", "Observaciones", existing?.string("notes") ?: "", required = false, multiline = true)
        )
        // Closing the form clears both adding and selected. On submit, schools with record photos
        // go through saveRecordWithPhoto with the current saved record and the picked photo. All
        // other schools use the plain mutation below.
        RecordForm(
            c,
            if (existing == null) "Agregar personal" else "Expediente del personal",
            fields,
            { adding = false; selected = null },
            additionalContent = { if (c.hasRecordPhotos) RecordPhotoField(c, photo, existing?.string("photo_id").orEmpty(), "Foto del personal") { photo = it } }
        ) { body ->
            if (c.hasRecordPhotos) c.saveRecordWithPhoto("employee", saved, body, photo, onMetadata = { saved = it }) { adding = false; selected = null }
            else {
                // Only edits carry the revision, and it comes from the record as first opened, not
                // from saved.
                existing?.let { body.put("revision", it.number("revision")) }
                // A new record is sent with POST to "employees" and an edit with PATCH to
                // "employees/<id>". Both paths close the form in the callback.
                c.mutation(if (existing == null) "employees" else "employees/${existing.string("id")}", if (existing == null) "POST" else "PATCH", body) { adding = false; selected = null }
            }
        }
    }
}

/**
 * Lists the school's users, with one form to invite a user and another to change a selected user's
 * role and access.
 */
@Composable
fun UsersScreen(c: SchoolController) {
    var adding by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            SectionTitle("Cada persona,\nsu lugar.", "Invitar") { adding = true }
            Text("El acceso se autoriza desde la escuela.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        items(c.users) { user ->
            val roles = user.optJSONArray("roles") ?: JSONArray()
            // Role codes map to labels with duplicates removed. Unknown codes all map to
            // "Personal", so ["staff","teacher"] shows "Personal" once. A user with no roles array
            // ends up with an empty label after the "·".
            val labels = (0 until roles.length()).map { roleName(roles.optString(it)) }.distinct()
            // Any status other than "active" is shown as "Retirado".
            StatusCard(
                user.string("display_name"),
                "@${user.string("username")} · ${labels.joinToString(", ")}",
                if (user.string("status") == "active") "Activo" else "Retirado",
                onClick = { selected = user }
            )
        }
    }
    // The invite form defaults the role to staff. The guardian choices begin with an empty "Sin
    // seleccionar" option, followed by one entry per guardian id.
    if (adding) RecordForm(
        c,
        "Invitar a la escuela",
        listOf(
            FormField("display_name", "Nombre completo"),
            FormField("username", "Nombre de usuario"),
            FormField("email", "Correo"),
            FormField(
                "role", "Rol", "staff",
                choices = listOf("staff" to "Personal", "admin" to "Administración", "parent" to "Familia")
            ),
            FormField(
                "guardian_id", "Tutor vinculado · solo familias",
                required = false,
                choices = listOf("" to "Sin seleccionar") + c.guardians.map { it.string("id") to it.string("full_name") }
            )
        ),
        { adding = false }
    ) { body ->
        if (body.string("role") != "parent") body.remove("guardian_id")
        // The line above drops guardian_id for every role except "parent", so only family invites
        // send a guardian link.
        c.mutation("users", body = body) { adding = false }
    }
    // The prefilled role is the first entry in the user's roles. A missing or empty first entry
    // falls back to "staff".
    selected?.let { user ->
        val role = user.optJSONArray("roles")?.optString(0)?.takeIf { it.isNotEmpty() } ?: "staff"
        RecordForm(
            c,
            "Permisos de ${user.string("display_name")}",
            listOf(
                FormField(
                    "role", "Rol",
                    role,
                    choices = if (role in listOf("parent", "student")) {
                        // Parent and student accounts are offered only their current role, so the
                        // form can change their access but not their role.
                        listOf(role to roleName(role))
                    } else {
                        // Every other account can only switch between staff and admin.
                        listOf("staff" to "Personal", "admin" to "Administración")
                    }
                ),
                FormField(
                    "active", "Acceso", (user.string("status") == "active").toString(),
                    choices = listOf("true" to "Activo", "false" to "Retirado")
                )
            ),
            { selected = null }
        ) { body ->
            body.put("active", body.string("active") == "true")
            // Before this PATCH, the line above turns the "active" choice text into a JSON
            // boolean, so the server gets true or false rather than a string.
            c.mutation("users/${user.string("id")}", "PATCH", body) { selected = null }
        }
    }
}

/**
 * Any unlisted code, including "staff" and an empty string, maps to "Personal".
 */
fun roleName(role: String) = when (role) {
    "dev" -> "Desarrollador"
    "admin" -> "Administración"
    "parent" -> "Familia"
    "student" -> "Alumno"
    else -> "Personal"
}

/**
 * Shows the school settings taken from bootstrap and edits them in a form. If there is no settings
 * object, an empty one is used, so every field shows its empty or default value.
 */
@Composable
fun SettingsScreen(c: SchoolController) {
    var editing by remember { mutableStateOf(false) }
    val s = c.bootstrap.optJSONObject("settings") ?: JSONObject()
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item { SectionTitle("El ritmo\nde tu escuela.", "Editar") { editing = true } }
        item {
            SurfaceCard {
                // The fee is stored in cents under monthly_cents and formatted by money for
                // display.
                FieldValue("Mensualidad", money(s.number("monthly_cents")))
                HorizontalDivider()
                FieldValue("Vence cada mes", "Día ${s.number("due_day")}")
                HorizontalDivider()
                FieldValue("Entrada", s.string("entry_time"))
                FieldValue("Salida", s.string("exit_time"))
                FieldValue("Tolerancia", "${s.number("grace_minutes")} minutos")
                FieldValue("Ciclo escolar", s.string("school_year"))
            }
        }
    }
    // The amount is prefilled in pesos as cents divided by 100.0, so 150050 shows as "1500.5".
    if (editing) RecordForm(
        c,
        "Configurar escuela",
        listOf(
            FormField("amount", "Mensualidad en MXN", (s.number("monthly_cents") / 100.0).toString()),
            FormField("due_day", "Día de vencimiento", s.number("due_day").toString()),
            FormField("entry_time", "Hora de entrada", s.string("entry_time")),
            FormField("exit_time", "Hora de salida", s.string("exit_time")),
            FormField("grace_minutes", "Tolerancia en minutos", s.number("grace_minutes").toString()),
            FormField("school_year", "Ciclo escolar", s.string("school_year"))
        ),
        { editing = false }
    ) { body ->
        val cents = runCatching {
            // Accepts a comma as the decimal separator, so "1500,5" becomes 1500.5, then 150050
            // cents. More than two decimals, as in "12.345", makes longValueExact throw, and text
            // that is not a number makes the BigDecimal constructor throw. runCatching turns
            // either failure into null.
            BigDecimal(body.string("amount").replace(',', '.')).movePointRight(2).longValueExact()
        }.getOrNull()
        // If the amount cannot be read, the submit stops here without a mutation or a message, and
        // the form stays open.
        if (cents == null) return@RecordForm
        // The server receives the fee in cents under monthly_cents, never the typed amount.
        body.remove("amount"); body.put("monthly_cents", cents)
        // Both fields are sent as integers. Text that does not parse becomes -1, and since
        // toIntOrNull does not trim, "5 " also becomes -1. The times and the school year are sent
        // as typed.
        listOf("due_day", "grace_minutes").forEach { body.put(it, body.string(it).toIntOrNull() ?: -1) }
        c.mutation("settings", "PATCH", body) { editing = false }
    }
}

/**
 * Renders the account screen. Photo picking, camera capture, biometric prompting and notification
 * settings are handed to the caller through the callback parameters.
 */
@Composable
fun ProfileScreen(c: SchoolController, onPhoto: () -> Unit, onCamera: () -> Unit, onBiometric: (() -> Unit) -> Unit, onNotifications: () -> Unit) {
    // Without a signed-in user nothing is drawn, and this return comes before any remembered state
    // is created.
    val user = c.user ?: return
    var editing by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf(false) }
    var signOut by remember { mutableStateOf(false) }
    // The password texts live here, outside the dialog, so Cancel and a successful save can reset
    // them to empty.
    var newPassword by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item { Text("Tu cuenta", style = MaterialTheme.typography.headlineLarge) }
        item {
            SurfaceCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    PhotoAvatar(c, user.string("photo_id"), user.string("display_name"), size = 72.dp, profile = true)
                    Column(Modifier.weight(1f)) {
                        Text(user.string("display_name"), style = MaterialTheme.typography.titleLarge)
                        Text(user.string("email"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Row {
                    TextButton(onPhoto) { Text("Elegir foto") }
                    TextButton(onCamera) { Text("Tomar foto") }
                }
            }
        }
        item {
            SurfaceCard {
                MenuRow(Icons.Outlined.PersonOutline, "Datos personales", "Nombre, usuario y correo") { editing = true }
                HorizontalDivider()
                MenuRow(Icons.Outlined.Lock, "Contraseña", "Actualiza tu forma de entrar") { password = true }
                HorizontalDivider()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Desbloqueo biométrico", style = MaterialTheme.typography.titleMedium)
                        Text("Solicitar huella o rostro al volver", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Switching on only hands a callback to onBiometric, so c.biometric(true) runs
                    // only if the caller invokes it, for example after a prompt. Switching off
                    // disables at once.
                    Switch(c.biometricEnabled, { enabled -> if (enabled) onBiometric { c.biometric(true) } else c.biometric(false) })
                }
                HorizontalDivider()
                MenuRow(Icons.Outlined.NotificationsNone, "Notificaciones", "Novedades de tu escuela", onClick = onNotifications)
            }
        }
        // Changing school happens without confirmation, unlike signing out, which first opens the
        // dialog below.
        item { OutlinedButton({ c.switchSchool() }, modifier = Modifier.fillMaxWidth()) { Text("Cambiar escuela") } }
        item { TextButton({ signOut = true }, modifier = Modifier.fillMaxWidth()) { Text("Cerrar sesión") } }
    }
    // The current password is optional here and is sent with the other fields to saveProfile.
    if (editing) RecordForm(
        c,
        "Datos de tu cuenta",
        listOf(
            FormField("display_name", "Nombre", user.string("display_name")),
            FormField("username", "Usuario", user.string("username")),
            FormField("email", "Correo", user.string("email")),
            FormField("current_password", "Contraseña actual · si cambias de correo", required = false)
        ),
        { editing = false }
    ) { body -> c.saveProfile(body) { editing = false } }
    // Guardar stays disabled until the new password has at least 12 characters and no request is
    // running. The current password is sent as well, even when its field is hidden and it is still
    // empty.
    if (password) AlertDialog(
        onDismissRequest = { password = false },
        confirmButton = {
            TextButton(
                { c.saveProfile(json("password" to newPassword, "current_password" to currentPassword)) { password = false; newPassword = ""; currentPassword = "" } },
                enabled = newPassword.length >= 12 && !c.busy
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton({ password = false; newPassword = ""; currentPassword = "" }) { Text("Cancelar") } },
        title = { Text("Actualizar contraseña") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The current-password field appears only when c.canResetPassword is false.
                if (!c.canResetPassword) OutlinedTextField(currentPassword, { currentPassword = it }, label = { Text("Contraseña actual") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(newPassword, { newPassword = it }, label = { Text("Nueva contraseña") }, supportingText = { Text("Mínimo 12 caracteres") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                // Controller errors are shown inside the dialog, so a failed save leaves it open
                // with the message.
                c.error?.let { MessageBox(it, true) }
            }
        }
    )
    // Confirming closes the dialog before calling logout.
    if (signOut) AlertDialog(
        onDismissRequest = { signOut = false },
        confirmButton = { TextButton({ signOut = false; c.logout() }) { Text("Salir") } },
        dismissButton = { TextButton({ signOut = false }) { Text("Cancelar") } },
        title = { Text("Cerrar sesión") },
        text = { Text("Tendrás que ingresar tus datos para volver a entrar.") }
    )
}
