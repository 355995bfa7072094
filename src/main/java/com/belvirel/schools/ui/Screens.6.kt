package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import java.util.UUID
import org.json.JSONObject

@Composable
fun TuitionScreen(c: SchoolController) {
    var payment by remember { mutableStateOf<JSONObject?>(null) }
    // The staff month picker restarts from c.selectedMonth whenever that value changes. Otherwise
    // it keeps the locally chosen month.
    var month by remember(c.selectedMonth) { mutableStateOf(c.selectedMonth) }
    var generating by remember { mutableStateOf(false) }
    // Learners only see records whose period starts with the selected month. Staff see every
    // record.
    val records = if (c.isLearner) c.tuition.filter { string(it, "period").startsWith(c.selectedMonth) } else c.tuition
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (c.isStaff) item {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                MonthsScrollRow(c, month, "Periodos") { month = it }
                FilledTonalButton(onClick = { generating = true }) {
                    Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Generar cuotas $month")
                }
            }
        }
        item { Text(if (c.isLearner) "Tu estado global y pagos recientes." else "Cuotas y pagos registrados.", color = NoTabletColors.Muted) }
        if (records.isEmpty()) item { EmptyState(Icons.Default.Payments, "No hay cuotas", "El colegio todavía no registra cuotas.") }
        // Records without an "id" fall back to their hash code. Keys must stay unique within the
        // list, as LazyColumn rejects duplicates.
        items(records, key = { it["id"]?.toString() ?: it.hashCode() }) { r ->
            StackedSummaryRow(displayName(r), "${cents(r, "amount_cents")} • Pagado: ${cents(r, "paid_cents")}", badge = { StatusBadge(string(r, "status")) }, action = {
                if (c.isStaff) Row(horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                    // Payment is only allowed while the record's status is not "paid".
                    FilledTonalButton({ payment = r }, enabled = string(r, "status") != "paid") { Text("Cobrar") }
                    IconButton({ c.edit("billing-records", r, "Editar cuota") }) { Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(20.dp)) }
                    IconButton({ c.confirmDelete("billing-records", r, "esta cuota") }) { Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(20.dp)) }
                } else null
            }, icon = { Icon(Icons.Default.Payments, contentDescription = null, tint = NoTabletColors.Primary) })
        }
    }
    if (generating) AlertDialog(
        onDismissRequest = { generating = false },
        confirmButton = { TextButton({
            // The dialog closes before the request starts, so a second confirm can't fire while
            // the dialog is still showing.
            generating = false
            // This posts the month picked in this screen, which can differ from c.selectedMonth.
            c.mutate("POST", "/api/v1/school/generate-tuition", JSONObject().put("period", month), "Cuotas generadas")
        }) { Text("Generar") } },
        dismissButton = { TextButton({ generating = false }) { Text("Cancelar") } },
        title = { Text("Generar cuotas mensuales") },
        text = { Text("Se crearán los cargos pendientes de $month con la cuota configurada. Los cargos existentes se conservan.") },
    )
    // The form ID is created once while this payment form is shown and is sent as the idempotency
    // key. Resubmitting the same form therefore reuses one key. Closing the form drops it, so the
    // next form gets a new key.
    payment?.let { r ->
        val formId = remember { UUID.randomUUID().toString() }
        // The amount is prefilled from balance_cents in MXN, e.g. 125050 becomes "1250.5". The
        // form stays open unless withLoading returns a non-null result.
        RecordForm(c, "Registrar pago", listOf(
            FormField("amount", "Importe en MXN", (number(r, "balance_cents") / 100.0).toString()),
            FormField("method", "Forma de pago", "cash", options = listOf("cash" to "Efectivo", "transfer" to "Transferencia")),
            FormField("reference", "Referencia", required = false),
        ), { payment = null }, onSubmit = { b ->
            val key = withLoading(c, "payment-${string(r, "id")}", "Pago") { c.client.post("/api/v1/school/payments", b, idempotencyKey = formId) }
            if (key != null) { payment = null; true } else false
        })
    }
}

// Opens the image stored under [key] as "<label>.png", when an activity is available.
private fun openAttendanceFile(
    activity: MainActivity?,
    c: SchoolController,
    a: JSONObject,
    key: String,
    label: String,
) {
    activity?.openFile(c.endpointFile(string(a, key)), "$label.png", "image/png")
}
