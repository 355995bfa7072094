package com.belvirel.schools.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.json
import com.belvirel.schools.data.string
import org.json.JSONObject

/** The school's time zone for SchoolDayGrid; MainActivity provides it from the school's data. */
val localSchoolZone = compositionLocalOf { "America/Monterrey" }

object Dimens {
    val cardPadding = 20.dp
    val cardGap = 14.dp
    val tightGap = 6.dp
    val pillGap = 8.dp
    val sectionGap = 16.dp
    val heroTitle = 56.dp
}

// Named tones, taken from the theme so text on cards stays readable in light and dark.
val White: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface
val Gray: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
val Coral: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.error
val Forest: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.primary

@Composable
fun SurfaceCard(modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.surface, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val body: @Composable () -> Unit = { Column(Modifier.padding(Dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(12.dp), content = content) }
    if (onClick == null) Surface(modifier.fillMaxWidth(), RoundedCornerShape(22.dp), color, content = body)
    else Surface(onClick, modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = color, content = body)
}

@Composable
fun SectionTitle(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
        if (action != null) TextButton(onAction) { Text(action) }
    }
}

@Composable
fun FieldValue(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        if (value.isNotEmpty()) Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun EmptyState(title: String, text: String, icon: ImageVector? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (icon != null) Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) { Icon(icon, null, Modifier.padding(16.dp).size(30.dp), tint = MaterialTheme.colorScheme.primary) }
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
fun Empty(text: String) = Text(text, Modifier.fillMaxWidth().padding(vertical = 32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)

@Composable
fun MessageBox(text: String, error: Boolean = false) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), if (error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer) {
        Text(text, Modifier.padding(14.dp), color = if (error) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun PrimaryButton(label: String, enabled: Boolean = true, busy: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(onClick, modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled && !busy, shape = RoundedCornerShape(16.dp)) {
        if (busy) { CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp); Spacer(Modifier.width(10.dp)) }
        Text(label)
    }
}

@Composable
fun LoadingRow() {
    Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 2.dp) }
}

@Composable
fun MenuRow(icon: ImageVector, title: String, subtitle: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(Dimens.cardGap), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun SelectableCard(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) = SurfaceCard(color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface, onClick = onClick) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun StatusCard(title: String, subtitle: String, status: String, onClick: () -> Unit) = SurfaceCard(onClick = onClick) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Text(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    }
}

/** Initials on a tinted square, the stand-in for a missing photo. */
@Composable
fun Avatar(name: String, gender: String = "", size: Dp = 48.dp) {
    val female = gender == "female"
    Surface(Modifier.size(size), RoundedCornerShape(size / 3), if (female) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.primaryContainer) {
        Box(contentAlignment = Alignment.Center) {
            Text(name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }, color = if (female) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onPrimaryContainer, fontSize = (size.value * 0.36f).sp, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    Surface(modifier, RoundedCornerShape(13.dp), MaterialTheme.colorScheme.primary) { Icon(Icons.Outlined.School, null, Modifier.padding(10.dp), tint = MaterialTheme.colorScheme.onPrimary) }
}

@Composable
fun H1(text: String) = Text(text, style = MaterialTheme.typography.headlineLarge)

@Composable
fun Muted(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

@Composable
fun PageTitle(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The school the signed-in user is looking at, with its mark. */
@Composable
fun TenantHeader(c: SchoolController) {
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.cardGap), verticalAlignment = Alignment.CenterVertically) {
        SchoolBrandMark(c)
        Column(Modifier.weight(1f)) {
            Text(c.school?.string("display_name").orEmpty(), style = MaterialTheme.typography.titleLarge)
            Text(c.user?.string("display_name").orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun StudentsListItem(s: JSONObject, c: SchoolController) = SurfaceCard(onClick = { c.openStudent(s) }) {
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.cardGap), verticalAlignment = Alignment.CenterVertically) {
        PhotoAvatar(c, s.string("photo_id"), s.string("full_name"), s.string("gender"))
        Column(Modifier.weight(1f)) {
            Text(s.string("full_name"), style = MaterialTheme.typography.titleMedium)
            Text(listOf(s.string("group_name", "Sin grupo asignado"), s.string("enrollment_number")).filter { it.isNotBlank() }.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun GroupRow(g: JSONObject, c: SchoolController) = SurfaceCard(onClick = { c.selectGroup(g) }) {
    Text(g.string("name"), style = MaterialTheme.typography.titleMedium)
    Text(g.string("teacher_name", "Sin docente"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** One diary note on the home list; it opens the student's record when the student is listed. */
@Composable
fun ActivityRow(a: JSONObject, c: SchoolController) = SurfaceCard(onClick = { c.students.firstOrNull { it.string("id") == a.string("student_id") }?.let(c::openStudent) }) {
    Text(a.string("type").uppercase(), color = if (a.optBoolean("important")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    Text(a.string("summary", a.string("body")), style = MaterialTheme.typography.titleSmall, maxLines = 2)
    Text("${a.string("student_name")} · ${stamp(a.string("created_at"))}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun NoteCard(note: JSONObject, onClick: (JSONObject) -> Unit) = SurfaceCard(onClick = { onClick(note) }) {
    Text(if (note.optBoolean("important")) "Atención importante" else "Observación", color = if (note.optBoolean("important")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    Text(note.string("body"), style = MaterialTheme.typography.bodyMedium, maxLines = 3)
    Text("${note.string("author_name")} · ${stamp(note.string("created_at"))}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Payment entry for one charge: amount (at most two decimals), method and reference. It hands
 * the typed values to [onConfirm] as "amount", "method" and "reference"; the caller turns the
 * amount into cents.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentSheet(charge: JSONObject, busy: Boolean, onConfirm: (JSONObject) -> Unit, onDismiss: () -> Unit) {
    var amount by remember(charge) { mutableStateOf(charge.string("amount")) }
    var method by remember(charge) { mutableStateOf(charge.string("method", "cash")) }
    var reference by remember(charge) { mutableStateOf(charge.string("reference")) }
    val valid = amount.matches(Regex("\\d+([.,]\\d{1,2})?"))
    ModalBottomSheet({ if (!busy) onDismiss() }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Registrar pago", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(amount, { amount = it.take(16) }, Modifier.fillMaxWidth(), label = { Text("Monto") }, supportingText = { Text("Hasta dos decimales") }, isError = amount.isNotEmpty() && !valid, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = RoundedCornerShape(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.pillGap)) {
                listOf("cash", "transfer").forEach { value -> FilterChip(method == value, { method = value }, { Text(paymentMethod(value)) }) }
            }
            OutlinedTextField(reference, { reference = it }, Modifier.fillMaxWidth(), label = { Text("Referencia · opcional") }, singleLine = true, shape = RoundedCornerShape(16.dp))
            PrimaryButton("Registrar pago", valid, busy) { onConfirm(json("amount" to amount, "method" to method, "reference" to reference)) }
            TextButton(onDismiss, Modifier.fillMaxWidth(), enabled = !busy) { Text("Cancelar") }
        }
    }
}

/** Background of a student's header card. */
@Composable
@ReadOnlyComposable
fun pupilSurface(): Color = MaterialTheme.colorScheme.secondaryContainer

fun paymentMethod(method: String): String = when (method) { "cash", "efectivo" -> "Efectivo"; "transfer", "transferencia" -> "Transferencia"; "card" -> "Tarjeta"; else -> method }

fun paymentVerification(status: String): String = when (status) { "verified" -> "Verificado"; "rejected" -> "Rechazado"; "" -> "Sin verificar"; else -> "Pendiente" }

fun fileLabel(file: JSONObject): String = file.string("original_name").ifBlank { "Archivo" }

/** Opens a stored file through the activity; false when there is nothing to open. */
fun openFileRecord(activity: MainActivity?, c: SchoolController, file: JSONObject): Boolean {
    if (activity == null || file.string("id").isBlank()) return false
    activity.openFile(c.endpointFile(file.string("id")), fileLabel(file), file.string("mime_type", "application/octet-stream"))
    return true
}
