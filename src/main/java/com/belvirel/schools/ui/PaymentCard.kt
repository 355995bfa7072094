/*
 * Renders one payment JSON object as a card; each field is read through the string and number
 * helpers, and the receipt button hands the same object to the hosting MainActivity.
 */
package com.belvirel.schools.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import org.json.JSONObject

// Card for one payment: payer, date, amount, method and reference, void note, and a
// button that opens the receipt through the current activity.
@Composable
fun PaymentCard(p: JSONObject) {
    // A safe cast yields null when the host is not MainActivity, and the button then does nothing.
    val activity = LocalActivity.current as? MainActivity
    SurfaceCard {
        // The weighted column takes the leftover width, so the amount stays at the right edge.
        Row(verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text(p.string("full_name"), style = MaterialTheme.typography.titleSmall); Text(stamp(p.string("received_at")), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }; Text(money(p.number("amount_cents")), style = MaterialTheme.typography.titleMedium) }
        // Any method other than "cash" is shown as a transfer, and the " · reference" suffix is
        // added only for a non-blank reference.
        Text((if (p.string("method") == "cash") "Efectivo" else "Transferencia") + p.string("reference").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), style = MaterialTheme.typography.bodySmall)
        // Any non-empty voided_at marks the payment void.
        if (p.string("voided_at").isNotEmpty()) Text("Anulado · ${p.string("void_reason")}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        TextButton({ activity?.paymentReceipt(p) }) { Text("Recibo") }
    }
}
