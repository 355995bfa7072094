/*
 * Fills a caller-supplied lazy list with the home screen: a greeting, a card for today with three
 * counts, a short list of children or groups, a tuition summary for admins and learners, and the
 * latest activity. Every value is read from the controller passed in, and each button or card tap
 * calls its navigate with a Page, so this code keeps no state of its own. The role flags choose
 * labels and sections, and wherever isStudent and isLearner appear in one choice, isStudent is
 * tested first.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max

// The home list's items, added to the caller's LazyColumn.
fun homeScreenContent(c: SchoolController, first: String, scope: LazyListScope) {
    // apply makes the scope the receiver, so the item and items calls below add entries to the
    // caller's list in the order written.
    scope.apply {
        item {
            Text("Hola, $first.", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(7.dp))
            Text(
                when {
                    c.isStudent -> "Tus clases y tus avances, cerca de ti."
                    c.isLearner -> "Cada día cuenta. Así van tus pequeños."
                    else -> "Los detalles de tu escuela, a la vista."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        item {
            SurfaceCard(color = MaterialTheme.colorScheme.primaryContainer) {
                Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (c.school?.string("slug") == "moonbelly") "Hoy en Moonbelly" else "Hoy en el colegio",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        runCatching {
                            // LocalDate.parse expects an ISO year-month-day string; the pattern
                            // gives the weekday, day number, "de" and month name, then uppercases
                            // only the first letter.
                            LocalDate.parse(c.today)
                                .format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", mx))
                                .replaceFirstChar { char -> char.uppercase() }
                        }.getOrDefault(day(c.today)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Icon(Icons.Outlined.WbSunny, null, Modifier.size(34.dp), tint = MaterialTheme.colorScheme.primary)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.13f))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The counts come from the dashboard's students, arrivals and departures keys,
                // except for a learner's third count, which is the size of the loaded groups list.
                Metric(if (c.isStudent) "Mi expediente" else if (c.isLearner) "Mis hijos" else "Alumnos", c.dashboard.number("students").toString())
                Metric("Entradas", c.dashboard.number("arrivals").toString())
                Metric(if (c.isLearner) "Grupos" else "Recogidas", if (c.isLearner) c.groups.size.toString() else c.dashboard.number("departures").toString())
            }

                // Zero content padding drops the button's default inner spacing around its label.
                TextButton(onClick = { c.navigate(Page.ATTENDANCE) }, contentPadding = PaddingValues(0.dp)) {
                    Text("Ver asistencia")
                }
            }
        }

        item {
            SectionTitle(
                if (c.isStudent) "Mi expediente" else if (c.isLearner) "Mis hijos" else "En sus grupos",
                "Ver todos",
                onAction = { c.navigate(Page.STUDENTS) },
            )
        }
        // take(3) on a shorter list returns what is there, so an empty list adds no rows under the
        // title.
        if (c.isLearner) {
            items(c.students.take(3)) { StudentsListItem(it, c) }
        } else {
            items(c.groups.take(3)) { GroupRow(it, c) }
        }

        // Users who are neither admin nor learner get no tuition section.
        if (c.isAdmin || c.isLearner) {
            item { SectionTitle("Mensualidades", "Consultar", onAction = { c.navigate(Page.TUITION) }) }
            item {
                // The period match is a prefix test, so only rows whose period string begins with
                // the selected month key stay.
                val tuition = if (c.isLearner) c.tuition.filter { it.string("period").startsWith(c.selectedMonth) } else c.tuition
                val periodDue = tuition.sumOf { it.number("balance_cents") }
                // For learners, overdue sums whole balances of rows marked overdue in any month.
                // For admins, it sums the overdue_cents of the rows.
                val overdueDue = if (c.isLearner) {
                    c.tuition.filter { it.string("status") == "overdue" }.sumOf { it.number("balance_cents") }
                } else {
                    tuition.sumOf { it.number("overdue_cents") }
                }
                // Learners owe the selected month's rows plus every overdue row of earlier months, so
                // 50000 cents due this period and 120000 cents overdue before it gives 170000. An
                // admin's rows already hold every month still owed, and overdue_cents is part of a
                // row's balance, so the larger figure is the whole balance.
                val due = if (c.isLearner) c.tuition.filter { it in tuition || it.string("status") == "overdue" }.sumOf { it.number("balance_cents") } else max(periodDue, overdueDue)
                // A row with any non-blank charge_id counts as a configured charge, even when
                // nothing is owed.
                val configured = tuition.any { it.string("charge_id").isNotBlank() }
                SurfaceCard(color = Color(0xFF075B60), onClick = { c.navigate(Page.TUITION) }) {
                    Text(
                        when {
                            overdueDue > 0 -> "Adeudo vencido"
                            due > 0 -> "Pendiente del periodo"
                            configured -> "Todo al día"
                            else -> "Sin cargos registrados"
                        },
                        color = Color(0xFFCCE7E5),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        money(due),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineLarge.copy(fontFeatureSettings = "tnum"),
                    )
                    Text(
                        when {
                            // This text has no overdue case, so an overdue balance gets the same
                            // line as one that is only due.
                            due > 0 -> "Consulta el detalle de los cargos y abonos."
                            configured -> "Los pagos registrados están cubiertos."
                            else -> "Los cargos aparecerán cuando la escuela los registre."
                        },
                        color = Color(0xFFD2E9E7),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        item { SectionTitle("Últimas novedades", "Ver todas", onAction = { c.navigate(Page.ACTIVITY) }) }
        // The empty message stands in for the rows, and items below then adds nothing for an empty
        // list.
        if (c.activity.isEmpty()) {
            item {
                Text("Todavía no hay novedades importantes.", Modifier.padding(vertical = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        items(c.activity.take(3)) { ActivityRow(it, c) }
    }
}
