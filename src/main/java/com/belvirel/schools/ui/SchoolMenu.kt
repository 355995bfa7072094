/*
 * Builds the school's navigation menu as a Compose lazy list of cards, where each row calls
 * `c.navigate` with a `Page`. Everything shown is read from the controller at composition time:
 * the school's slug, `hasLearning`, the student, learner, staff and admin flags, and a capability
 * flag in `bootstrap`. Optional rows bring their own divider, so a hidden row leaves no gap or
 * doubled line. Some rows carry test tags for UI tests.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.AutoGraph
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string

// SchoolMenu lays out the school's navigation entries as a scrolling list of
// grouped menu cards. Its contents depend on the school's slug, learning flag,
// staff and admin roles.
@Composable
fun SchoolMenu(c: SchoolController) {
    // Each card is one list item, so the 16dp spacing separates cards, not the rows inside a card.
    LazyColumn(Modifier.fillMaxSize().testTag("school_menu"), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // When `school` is null, the safe call yields null and the comparison is false, so this
        // highlighted card appears only for this one exact slug.
        if (c.school?.string("slug") == "moonbelly") {
            item {
                // The `primaryContainer` colour sets this card apart from the plain cards below.
                SurfaceCard(color = MaterialTheme.colorScheme.primaryContainer) {
                    MenuRow(
                        Icons.Outlined.AutoGraph,
                        "Aprendizaje en Sunfield",
                        "Cursos, progreso y planeación",
                        Modifier.testTag("nav_ACADEMY"),
                    ) { c.navigate(Page.ACADEMY) }
                }
            }
        }
        // The heading is always shown and comes after the optional highlighted card, so that card
        // sits above it.
        item {
            Text("Menú", style = MaterialTheme.typography.headlineSmall)
        }
        // When `hasLearning` is false, the whole card and its three rows are left out.
        if (c.hasLearning) {
            item {
                SurfaceCard {
                    // The label is picked in order: `isStudent` wins over `isLearner`. A user who
                    // is both sees "Mi expediente", and a user who is neither sees "Alumnos".
                    // Every variant goes to `Page.STUDENTS`.
                    MenuRow(Icons.Outlined.PeopleAlt, if (c.isStudent) "Mi expediente" else if (c.isLearner) "Mis hijos" else "Alumnos", "Expedientes y contactos", Modifier.testTag("nav_STUDENTS")) { c.navigate(Page.STUDENTS) }
                    HorizontalDivider()
                    MenuRow(Icons.Outlined.Article, "Diario", "Novedades de cada alumno", Modifier.testTag("nav_ACTIVITY")) { c.navigate(Page.ACTIVITY) }
                    HorizontalDivider()
                    MenuRow(Icons.Outlined.PersonOutline, "Mi cuenta", "Perfil y acceso compartido", Modifier.testTag("nav_PROFILE")) { c.navigate(Page.PROFILE) }
                }
            }
        }
        // This card has no condition, so its first two rows and the final row show for every user.
        item {
            SurfaceCard {
                MenuRow(Icons.Outlined.Groups, "Grupos", "Docentes y alumnos") { c.navigate(Page.GROUPS) }
                HorizontalDivider()
                MenuRow(Icons.Outlined.EventAvailable, "Asistencia", "Entradas, salidas y puntualidad") { c.navigate(Page.ATTENDANCE) }
                // Both checks must pass. A missing "capabilities" object gives null, and
                // org.json's `optBoolean` gives false for a missing key, and either case hides the
                // row.
                if (c.isStaff && c.bootstrap.optJSONObject("capabilities")?.optBoolean("punctuality_overview") == true) {
                    // The divider sits inside the condition, before the row, so hiding the row
                    // also drops its separator.
                    HorizontalDivider()
                    MenuRow(Icons.Outlined.Schedule, "Puntualidad", "Llegadas y recogidas", Modifier.testTag("nav_PUNCTUALITY")) { c.navigate(Page.PUNCTUALITY) }
                }
                // Tuition is shown to admins or learners, and to nobody else.
                if (c.isAdmin || c.isLearner) {
                    HorizontalDivider()
                    MenuRow(Icons.Outlined.AccountBalanceWallet, "Mensualidades", "Cargos, abonos y saldo") { c.navigate(Page.TUITION) }
                }
                HorizontalDivider()
                MenuRow(Icons.Outlined.FactCheck, "Solicitudes", "Cambios al expediente y su seguimiento") { c.navigate(Page.CHANGES) }
            }
        }
        // Only admins get this card of staff, user and settings pages.
        if (c.isAdmin) {
            item {
                SurfaceCard {
                    MenuRow(Icons.Outlined.Badge, "Personal", "Expedientes del equipo", Modifier.testTag("nav_STAFF")) { c.navigate(Page.STAFF) }
                    HorizontalDivider()
                    MenuRow(Icons.Outlined.ManageAccounts, "Usuarios", "Invitaciones y permisos") { c.navigate(Page.USERS) }
                    HorizontalDivider()
                    MenuRow(Icons.Outlined.Tune, "Configuración", "Cuota, horarios y ciclo escolar") { c.navigate(Page.SETTINGS) }
                }
            }
        }
    }
}
