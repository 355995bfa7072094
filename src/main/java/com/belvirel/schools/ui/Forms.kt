/*
 * Shows a modal form built from field definitions and returns the entered values to onSave as a
 * JSONObject once they pass validation. Each field's text lives in one state map keyed by field
 * key, which the dropdowns, text fields and date picker all write into. Date fields are read-only
 * and open DateChoice, which converts between ISO day strings and UTC epoch millis. studentFields
 * supplies the definitions for a student record, prefilled from an optional JSON object. While
 * c.busy is true, the dialog cannot be dismissed and Cancel is disabled.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Saving copies every value into the JSON as a string, including blank optional ones; onSave runs
 * only after the required and amount checks pass.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordForm(c: SchoolController, title: String, definitions: List<FormField>, onDismiss: () -> Unit, saveLabel: String = "Guardar", additionalContent: (@Composable () -> Unit)? = null, leadingContent: (@Composable () -> Unit)? = null, onSave: (JSONObject) -> Unit) {
    // The map is rebuilt and seeded with each initial value whenever the key list or title
    // changes, so edits are discarded then; with duplicate keys the later initial wins.
    val values = remember(definitions.map { it.key }, title) { mutableStateMapOf<String, String>().apply { definitions.forEach { put(it.key, it.initial) } } }
    // validation holds this form's own message and overrides c.error when shown; dateField is the
    // key whose picker is open, or null when none is.
    var validation by remember { mutableStateOf<String?>(null) }; var dateField by remember { mutableStateOf<String?>(null) }
    fun dismiss() { if (!c.busy) onDismiss() }
    Dialog(::dismiss) {
        Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxWidth().heightIn(max = 650.dp).imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                leadingContent?.invoke()
                definitions.forEach { field ->
                    var expanded by remember(field.key) { mutableStateOf(false) }
                    if (field.choices.isNotEmpty()) {
                        // A stored value with no matching pair gives null, so the box shows empty
                        // text with the placeholder; for blood_type an empty value matches the ""
                        // pair and shows its label.
                        val selected = field.choices.firstOrNull { it.first == values[field.key] }?.second
                        ExposedDropdownMenuBox(expanded, { expanded = it }) {
                            OutlinedTextField(selected.orEmpty(), {}, readOnly = true, label = { Text(field.label) }, placeholder = { Text("Seleccionar") }, trailingIcon = { Icon(Icons.Rounded.ArrowDropDown, null) }, modifier = Modifier.menuAnchor().fillMaxWidth(), shape = RoundedCornerShape(14.dp))
                            ExposedDropdownMenu(expanded, {expanded = false}) { field.choices.forEach { choice -> DropdownMenuItem(text = { Text(choice.second) }, onClick = { values[field.key] = choice.first; expanded = false }) } }
                        }
                    } else {
                        // Date values are shown through day() only when non-empty, and readOnly
                        // below means they change only through the picker.
                        val raw = values[field.key]; val shown = if (field.date && !raw.isNullOrEmpty()) day(raw) else raw.orEmpty()
                        OutlinedTextField(shown, { values[field.key] = it }, modifier = Modifier.fillMaxWidth(), singleLine = !field.multiline, minLines = if (field.multiline) 3 else 1, label = { Text(field.label + if (field.required) "" else " · opcional") },
                            visualTransformation = if (field.key.contains("password")) PasswordVisualTransformation() else VisualTransformation.None,
                            trailingIcon = if (field.date) ({IconButton({dateField = field.key}) { Icon(Icons.Rounded.DateRange, null) } }) else null,
                            shape = RoundedCornerShape(14.dp), readOnly = field.date)
                    }
                }
                // A local validation message takes precedence over c.error; when the former is
                // cleared on a successful check, a controller error can show again.
                additionalContent?.invoke(); val error = validation ?: c.error; if (error != null) MessageBox(error, true)
                // Only the first blank required field is reported. For amount, a comma becomes a
                // dot and the value is scaled by 100. "12,5" gives 1250 and passes, "1.234" gives
                // 123.4 so longValueExact throws and the fallback 0 rejects it, and "0" or a
                // negative value also fails.
                PrimaryButton(saveLabel, busy = c.busy, onClick = {
                    val missing = definitions.firstOrNull { it.required && values[it.key].isNullOrBlank() }
                    if (missing != null) validation = "Completa ${missing.label.lowercase()}"
                    // the amount must be positive with at most two decimals
                    else if (values.containsKey("amount") && runCatching { BigDecimal(values["amount"]!!.replace(',', '.')).movePointRight(2).longValueExact() }.getOrDefault(0L) <= 0) validation = "Escribe un importe válido con hasta dos decimales"
                    else { validation = null; onSave(JSONObject().also { out -> values.forEach { (k,v) -> out.put(k,v) } }) }
                })
                // Unlike the outside-tap path, Cancel calls onDismiss directly and relies on being
                // disabled while busy.
                TextButton(onDismiss, modifier = Modifier.fillMaxWidth(), enabled = !c.busy) { Text("Cancelar") }
            }
        }
    }
    // The picker opens as its own dialog, starting from the field's value or c.today when blank;
    // confirming writes the chosen ISO day and closes it.
    dateField?.let { key -> DateChoice(values[key]?.takeIf { it.isNotBlank() } ?: c.today, { dateField = null }, { values[key] = it; dateField = null }) }
}

/**
 * Converts through UTC midnight both ways, so a picked day maps back to the same ISO date
 * regardless of the device's zone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateChoice(initial: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    // take(10) keeps only the day part of a longer timestamp; an unparsable value yields null and
    // the picker opens with nothing selected.
    val millis = runCatching { LocalDate.parse(initial.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
    val state = rememberDatePickerState(initialSelectedDateMillis = millis)
    // Confirming with no date selected does nothing and leaves the dialog open.
    DatePickerDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = {state.selectedDateMillis?.let { onSelect(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }}) { Text("Elegir") } }, dismissButton = { TextButton(onDismiss) { Text("Cancelar") } }) { DatePicker(state) }
}

/**
 * A null record gives empty initial values for a new student. Gender offers no empty choice and is
 * required, while blood_type includes an empty choice so the optional value can be cleared.
 */
fun studentFields(s: JSONObject?) = listOf(
    FormField("full_name", "Nombre completo", s?.string("full_name").orEmpty()),
    FormField("enrollment_number", "Matrícula", s?.string("enrollment_number").orEmpty()),
    FormField("gender", "Género", s?.string("gender").orEmpty(), choices = listOf("male" to "Masculino", "female" to "Femenino")),
    FormField("birth_date", "Fecha de nacimiento", s?.string("birth_date")?.take(10).orEmpty(), required = false, date = true),
    FormField("blood_type", "Tipo de sangre", s?.string("blood_type").orEmpty(), required = false, choices = listOf("" to "Sin registro") + listOf("A+","A-","B+","B-","AB+","AB-","O+","O-").map{it to it}),
    FormField("allergies", "Alergias", s?.string("allergies").orEmpty(), required = false, multiline = true),
    FormField("medications", "Medicamentos", s?.string("medications").orEmpty(), required = false, multiline = true),
    FormField("medical_conditions", "Condiciones médicas", s?.string("medical_conditions").orEmpty(), required = false, multiline = true)
)
