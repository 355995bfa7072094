/*
 * Renders a read-only consultation view of a school from state held by SchoolController, picking
 * its content from c.page. One LazyColumn always starts with the tenant header and then shows one
 * of three views: the tuition summary for c.selectedMonth, the profile with logout, or, for any
 * other page, a dashboard of active and today's counts. Every figure is read from the controller's
 * consultation or dashboard objects by key, and the month arrows ask the controller to switch to a
 * neighbouring month.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string

import java.time.YearMonth

/**
 * Reads all values straight from the controller each time it composes, so the view follows
 * whatever page, month and data the controller currently holds.
 */
@Composable
fun ConsultationScreen(c: SchoolController) {
    LazyColumn(Modifier.fillMaxSize().testTag("consultation_screen"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { TenantHeader(c) }
        when (c.page) {
            Page.TUITION -> {
                item { PageTitle("Pagos (consulta)", "Revisa la mensualidad sin cambiar estados de pago.") }
                // Month navigation: previous month, current month, next month
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Parses the ISO year-month text, steps one month back and passes it back
                        // as text, so January rolls over to December of the year before. Parsing
                        // throws if selectedMonth is not in that form. Both arrows are disabled
                        // while c.busy is true.
                        IconButton(onClick = { c.consultationMonth(YearMonth.parse(c.selectedMonth).minusMonths(1).toString()) }, enabled = !c.busy) { Text("‹") }
                        Text(c.selectedMonth, style = MaterialTheme.typography.titleLarge)
                        IconButton(onClick = { c.consultationMonth(YearMonth.parse(c.selectedMonth).plusMonths(1).toString()) }, enabled = !c.busy) { Text("›") }
                    }
                }
                item { ConsultationMetric("Cargos registrados", c.consultation.optInt("charges").toString()) }
                // The amounts are kept in cents as longs and only formatted by money here.
                item { ConsultationMetric("Registrado", money(c.consultation.optLong("billed_cents"))) }
                item { ConsultationMetric("Pagado", money(c.consultation.optLong("paid_cents"))) }
                item { ConsultationMetric("Pendiente", money(c.consultation.optLong("pending_cents"))) }
            }
            Page.PROFILE -> {
                item { SectionTitle("Cuenta de consulta"); Text("Usuario: ${c.user?.string("username")}") }
                // orEmpty shows a blank value when the school or its name is absent.
                item { InfoRow("Orgtenant", c.school?.string("name").orEmpty()) }
                item { OutlinedButton(onClick = c::logout, modifier = Modifier.fillMaxWidth().testTag("consultation_logout"), enabled = !c.busy) { Text("Cerrar sesión") } }
            }
            else -> {
                // Uses display_name here, while the profile page shows the plain name key.
                item { SectionTitle("El colegio, a un vistazo"); Text("${c.school?.string("display_name").orEmpty()} · ${c.today}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                item { ConsultationMetric("Alumnado activo", c.dashboard.optInt("students").toString()) }
                item { ConsultationMetric("Grupos activos", c.dashboard.optInt("groups").toString()) }
                item { ConsultationMetric("Entradas de hoy", c.dashboard.optInt("arrivals").toString()) }
                item { ConsultationMetric("Salidas de hoy", c.dashboard.optInt("departures").toString()) }
            }
        }
        // Adds extra space after the last item, on top of the list's 20 dp content padding.
        item { Spacer(Modifier.height(18.dp)) }
    }
}

/**
 * Shows a full-width card with a muted label above a large headline value, and does no formatting
 * of its own.
 */
@Composable
private fun ConsultationMetric(label: String, value: String) {
    OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge); Text(value, style = MaterialTheme.typography.headlineLarge) } }
}
