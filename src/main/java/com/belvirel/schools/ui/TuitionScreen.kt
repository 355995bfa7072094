/*
 * Shows a month's tuition charges and lets admins generate charges and record payments against
 * them. The month field and Ir button ask the controller to switch months; the screen then reads
 * the charges and payment history back from the controller. Pressing Registrar fills `payment`
 * with a draft JSON object, which opens the PaymentSheet. When the sheet is confirmed, the amount
 * is parsed into cents and sent through `c.mutation`, and the mutation's callback closes the
 * sheet.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.json
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID

/**
 * Holds three pieces of local UI state (the typed month, the generate-dialog flag and the pending
 * payment draft); everything else is read from the controller on each recomposition.
 */
@Composable
fun TuitionScreen(c: SchoolController) {
    // Read again on every recomposition, so the summary card and the charge list always show the
    // same set of records.
    val records = c.tuition
    // Set from c.selectedMonth only on first composition, so later changes to c.selectedMonth do not refill the
    // field.
    var month by remember { mutableStateOf(c.selectedMonth) }
    var generating by remember { mutableStateOf(false) }
    // A null value means no sheet is shown; a non-null value is the draft that PaymentSheet edits.
    var payment by remember { mutableStateOf<JSONObject?>(null) }
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text("Claridad en\ncada mensualidad.", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    month,
                    { month = it.take(7) },
                    Modifier.weight(1f),
                    label = { Text("Mes") },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )
                // Only switch to the typed month when it is a valid YYYY-MM value
                FilledTonalButton({ if (month.matches(Regex("\\d{4}-(0[1-9]|1[0-2])"))) c.setMonth(month) }, enabled = !c.busy) { Text("Ir") }
            }
        }
        item {
            SurfaceCard(color = Color(0xFF075B60)) {
                Text("Saldo pendiente", color = Color(0xFFC8E7E5), style = MaterialTheme.typography.labelLarge)
                // Adds up every record's balance_cents, including records with other statuses.
                val balance = records.sumOf { it.number("balance_cents") }
                Text(money(balance), color = Color.White, style = MaterialTheme.typography.headlineLarge.copy(fontFeatureSettings = "tnum"))
                // Any status other than "current" or "overdue" is counted in neither figure;
                // records with current, overdue and paid give "1 al corriente · 1 con adeudo".
                val current = records.count { it.string("status") == "current" }
                val overdue = records.count { it.string("status") == "overdue" }
                Text("$current al corriente · $overdue con adeudo", color = Color(0xFFD7ECEA), style = MaterialTheme.typography.bodySmall)
            }
        }
        // Non-admins never see the generate action, so the dialog below can only open for admins.
        if (c.isAdmin) {
            item { TextButton({ generating = true }) { Text("Generar cargos del mes") } }
        }
        // The summary card still renders above this, showing the total of an empty list.
        if (records.isEmpty()) {
            item { EmptyState("Sin colegiaturas", "Tu administrador publicará tus cargos de este mes.") }
        }
        // The amount state is keyed by the charge id, so each card keeps its own typed text, and
        // that text survives saved-state restoration.
        items(records) { r ->
            var amount by rememberSaveable(r.string("id")) { mutableStateOf("") }
            SurfaceCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(r.string("month") + " · " + r.string("kind"), fontWeight = FontWeight.ExtraBold)
                        Text("Vence " + r.string("due_on"), color = Gray)
                    }
                    // Every status except "overdue" is shown as Al corriente, in Forest.
                    Text((if (r.string("status") == "overdue") "Con adeudo" else "Al corriente"), color = if (r.string("status") == "overdue") Coral else Forest, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text(money(r.number("balance_cents")), color = Ink, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
                // The payment row appears only for admins on charges with a positive balance.
                if (c.isAdmin && r.number("balance_cents") > 0) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(
                            amount,
                            { amount = it.take(16) },
                            Modifier.weight(1f),
                            label = { Text("Monto") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )
                        // The raw typed text is carried into the sheet and only parsed on confirm.
                        // The method starts as "cash" (Efectivo) and the reference starts empty.
                        FilledTonalButton({ payment = json("charge_id" to r.string("id"), "amount" to amount, "method" to "cash", "reference" to "") }, enabled = !c.busy) { Text("Registrar") }
                    }
                }
            }
        }
        item { Text("Historial", style = MaterialTheme.typography.titleMedium) }
        // History comes from `c.payments` and does not depend on the records list above.
        items(c.payments) { p ->
            PaymentCard(p)
        }
    }
    // Generates for `c.selectedMonth`, not the month typed in the field, so a typed month that was
    // never applied with Ir is ignored. The lambda passed to mutation closes the dialog;
    // dismissing or pressing Cancelar also closes it.
    if (generating) AlertDialog(
        { generating = false },
        title = { Text("Generar colegiaturas") },
        text = { Text("Esto crea cargos faltantes para incorporaciones tardías. No duplicará meses existentes.") },
        confirmButton = { Button({ c.mutation("tuition/generate", body = json("month" to c.selectedMonth)) { generating = false } }, enabled = !c.busy) { Text("Generar") } },
        dismissButton = { TextButton({ generating = false }) { Text("Cancelar") } }
    )
    // A local copy of the delegated `payment` so it can be smart-cast to non-null below.
    val p = payment
    if (p != null) {
        // Stays fixed for this draft object, so repeated confirms from the same sheet send the
        // same request_id; another Registrar tap builds a new object and gets a new id.
        val requestId = remember(p) { UUID.randomUUID().toString() }
        PaymentSheet(
            charge = p,
            busy = c.busy,
            { b ->
                // Amount accepts a decimal comma; converted to cents, invalid input yields null
                val cents = runCatching {
                    // "1250,5" becomes 1250.5, then 125050 cents. "12.345" leaves a fraction after
                    // the shift, so longValueExact throws; that input and non-numeric text both
                    // become null.
                    BigDecimal(b.string("amount").replace(',', '.')).movePointRight(2).longValueExact()
                }.getOrNull()
                // Null, zero or negative amounts send nothing and leave the sheet open.
                if (cents != null && cents > 0L) {
                    // charge_id comes from the original draft, while method and reference come
                    // from the sheet's edited copy `b`.
                    c.mutation("payments", body = json(
                            "charge_id" to p.string("charge_id"),
                            "amount_cents" to cents,
                            "method" to b.string("method"),
                            "reference" to b.string("reference"),
                            "request_id" to requestId
                    )) { payment = null }
                }
            },
            { payment = null }
        )
    }
}
