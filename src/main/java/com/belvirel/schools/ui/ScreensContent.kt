/*
 * Keeps the app's fixed Spanish screen fragments as composable lambdas in one object, so that
 * screens can pass them straight into Compose slots. The receiver type of each value limits where
 * it fits. LazyItemScope values go inside a lazy list item, RowScope values fill row-shaped slots
 * such as button content, and plain ones fill parameters that take no scope. No state is shared,
 * and each one reads MaterialTheme while it composes, so its colours and type follow the
 * surrounding theme.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val holds a single lambda created when the object is first used, so every caller gets the
 * same instance each time it passes one.
 */
internal object ScreensContent {
    /**
     * The "\n" forces the headline break at the same place on every screen width, and the 10.dp
     * spacer is wider than the 8.dp one used in homeHeadline.
     */
    internal val schoolsHeadline: @Composable LazyItemScope.() -> Unit = {
        Text("Tus escuelas,\nun solo lugar.", style= MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(10.dp))
        Text("Elige la comunidad que quieres visitar.", color= MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * All the empty states hand their title, body and icon to EmptyState, so their look is changed
     * there rather than here.
     */
    internal val noSchoolsState: @Composable LazyItemScope.() -> Unit = { EmptyState("Tu próxima comunidad", "Tu escuela debe activar tu acceso. Puedes revisar tu cuenta mientras tanto.", Icons.Outlined.School) }

    /**
     * The padding comes before size, so the 30.dp glyph sits inside a 70.dp box: 20 + 30 + 20. Its
     * null contentDescription leaves it unannounced by accessibility services.
     */
    internal val schoolIcon: @Composable () -> Unit = { Icon(Icons.Outlined.School, null, Modifier.padding(20.dp).size(30.dp), MaterialTheme.colorScheme.primary) }

    internal val accountLabel: @Composable RowScope.() -> Unit = { Text("Mi cuenta") }

    /**
     * The text comes first and the 18.dp chevron trails it, which is the reverse of
     * generatePeriodChargesLabel, where the icon leads.
     */
    internal val attendanceLinkLabel: @Composable RowScope.() -> Unit = { Text("Consultar asistencia"); Spacer(Modifier.width(8.dp)); Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp)) }

    internal val noActivityState: @Composable LazyItemScope.() -> Unit = { EmptyState("Un día por contar", "Aquí aparecerán las novedades que registre el personal.", Icons.Outlined.Article) }

    internal val studentSearchLabel: @Composable () -> Unit = { Text("Buscar por nombre o matrícula") }

    /**
     * This icon has no description, so whatever holds it needs its own label for accessibility.
     */
    internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

    internal val noMatchesState: @Composable LazyItemScope.() -> Unit = { EmptyState("No hay coincidencias", "Prueba con otro nombre o matrícula.", Icons.Outlined.Search) }

    internal val homeHeadline: @Composable LazyItemScope.() -> Unit = {
        Text("Tu escuela,\nbien organizada.", style= MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text("Lo que necesitas para acompañar cada día.", color= MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val noAttendanceState: @Composable LazyItemScope.() -> Unit = { EmptyState("Sin registros este día", "Selecciona otra fecha para consultar el historial.", Icons.Outlined.EventAvailable) }

    /**
     * This only shows the expected year-month shape and checks nothing that is typed.
     */
    internal val periodPlaceholder: @Composable () -> Unit = { Text("Periodo · AAAA-MM") }

    internal val viewLabel: @Composable RowScope.() -> Unit = { Text("Ver") }

    internal val generatePeriodChargesLabel: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(8.dp)); Text("Generar cargos del periodo") }

    internal val noChargesState: @Composable LazyItemScope.() -> Unit = { EmptyState("Sin cargos en este periodo", "Los cargos aparecerán cuando la escuela los registre.", Icons.Outlined.AccountBalanceWallet) }

    internal val registerPaymentLabel: @Composable RowScope.() -> Unit = { Text("Registrar pago") }

    /**
     * Unlike the other LazyItemScope values, this one is a section heading and not an empty state.
     */
    internal val paymentsHeader: @Composable LazyItemScope.() -> Unit = { SectionTitle("Pagos y comprobantes") }

    internal val generateChargesLabel: @Composable RowScope.() -> Unit = { Text("Generar cargos") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    internal val generateTuitionTitle: @Composable () -> Unit = { Text("Generar mensualidades") }

    internal val noNotesState: @Composable LazyItemScope.() -> Unit = { EmptyState("Todo empieza con un detalle", "Las novedades registradas aparecerán aquí.", Icons.Outlined.Article) }

    /**
     * The icon is sized to 18.dp, matching the chevron in attendanceLinkLabel, so it sits level
     * with the button text.
     */
    internal val shareReceiptLabel: @Composable RowScope.() -> Unit = { Icon(Icons.Outlined.IosShare, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Compartir comprobante") }
}
