/*
 * Holds the fixed texts and icons of a read-only consultation view: a status label, a monthly
 * totals header, month navigation chevrons, notes on the shared access and its permissions, and a
 * logout label. As in the other screen content, the receiver type limits each lambda to lazy list
 * items or row-based slots, and the icons without a receiver fit any composable slot.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Primary colour with the labelLarge style sets this line apart from the body text below it.
 */
internal val currentInfoLabel: @Composable LazyItemScope.() -> Unit = {
    Text("Información actual · Acceso de consulta", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
}

/**
 * Emits SectionTitle and a muted subtitle together within one list item.
 */
internal val monthlyHeader: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Mensualidades")
    Text("Totales registrados en el colegio.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * These icons carry their own description because no text accompanies them, unlike the icon inside
 * the panel button.
 */
internal val previousMonthIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ChevronLeft, "Mes anterior") }
internal val nextMonthIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ChevronRight, "Mes siguiente") }

internal val sharedAccessNote: @Composable LazyItemScope.() -> Unit = {
    Text("Este acceso compartido permite consultar los indicadores del colegio. Sus credenciales y permisos se mantienen fijos.")
}

internal val logoutLabel: @Composable RowScope.() -> Unit = { Text("Cerrar sesión") }

/**
 * The bodySmall style and the onSurfaceVariant colour keep this note secondary to the main
 * content.
 */
internal val permissionsNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Los expedientes, fotografías, firmas y datos familiares requieren permisos específicos del colegio.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
