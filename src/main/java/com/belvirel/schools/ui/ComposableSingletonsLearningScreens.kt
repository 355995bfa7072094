package com.belvirel.schools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object `ComposableSingletons$LearningScreensKt` {
    /**
     * The RowScope receiver means this can only be passed where the content slot is a RowScope
     * lambda, such as a button body.
     */
    internal val `lambda$-1285144563`: @Composable() (RowScope.() -> Unit) = @Composable {
        // The icon has a null description because the "Filtrar" text beside it already names the
        // action for screen readers. The 18dp size keeps it small enough to sit beside the label.
        Icon(
            imageVector = Icons.Outlined.FilterList,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text("Filtrar")
    }
    /**
     * This is a lone icon with no text, so its contentDescription is the only label accessibility
     * services get.
     */
    internal val `lambda$-1060392182`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = "Periodo anterior",
        )
    }
    internal val `lambda$1681242401`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Hoy")
    }
    internal val `lambda$-1207751743`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "Periodo siguiente",
        )
    }
    /**
     * The LazyItemScope receiver limits this to use as item content inside a lazy list.
     */
    internal val `lambda$1531739019`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        // The 0.7f alpha lightens outlineVariant so the divider stays subtle against the list
        // rows.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f),
        )
    }
    /**
     * Only static text is shown here; whether it appears while loading is decided by the caller.
     */
    internal val `lambda$-79147830`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(
            "Actualizando agenda…",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    internal val `lambda$1359350503`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Registrar asistencia")
    }
    internal val `lambda$-467950428`: @Composable() (() -> Unit) = @Composable {
        Text("Buscar mensaje")
    }
    internal val `lambda$-809629342`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }
    internal val `lambda$1846731396`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.ArrowForward,
            contentDescription = "Buscar",
        )
    }
    internal val `lambda$-1482444027`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Anterior")
    }
    internal val `lambda$2030372284`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Siguiente")
    }
    internal val `lambda$-611204912`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        MessageBox("Borrador. Agrega los archivos antes de publicarlo; todavía no es visible para las familias.")
    }
    internal val `lambda$1690799046`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(
            "Aún no hay respuestas en esta conversación.",
            modifier = Modifier.padding(vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    internal val `lambda$1337955669`: @Composable() (() -> Unit) = @Composable {
        Text("Tu respuesta")
    }
    internal val `lambda$-126323204`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        MessageBox("El personal no ha habilitado respuestas para este comunicado.")
    }
    internal val `lambda$-962442680`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        LearningHeading(
            title = "Asistencia",
            subtitle = "El historial diario y por clase de cada alumno.",
        )
    }
    /**
     * The Groups icon has a null description because the text that follows already carries the
     * meaning.
     */
    internal val `lambda$-671669225`: @Composable() (RowScope.() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Groups,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text("Ver todos los alumnos")
    }
    internal val `lambda$-2074492479`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = "Año anterior",
        )
    }
    internal val `lambda$-971570760`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "Año siguiente",
        )
    }
    internal val `lambda$-984852932`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Registrar día")
    }
    /**
     * This text states which days the attendance percentage leaves out. If that rule changes, this
     * text has to change with it.
     */
    internal val `lambda$510279233`: @Composable() (LazyItemScope.() -> Unit) = @Composable {
        Text(
            "Justificadas y días sin registrar quedan fuera del porcentaje.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    internal val `lambda$1683130153`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Ver movimientos de todo el centro")
    }
    internal val `lambda$-12364958`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Actualizar registro")
    }
    internal val `lambda$45617315`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Ver clase")
    }
    internal val `lambda$-469254350`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.FilterList,
            contentDescription = "Filtrar agenda",
        )
    }
    internal val `lambda$528746123`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = "Nueva actividad",
        )
    }
    internal val `lambda$-1168639410`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = "Periodo anterior",
        )
    }
    internal val `lambda$1605526693`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Hoy")
    }
    internal val `lambda$1108799301`: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "Periodo siguiente",
        )
    }
    /**
     * Like the other RowScope values, this fits only a RowScope content slot.
     */
    internal val `lambda$-16047252`: @Composable() (RowScope.() -> Unit) = @Composable {
        Text("Listo")
    }
    internal val `lambda$-1698766011`: @Composable() (() -> Unit) = @Composable {
        Text("Filtrar agenda")
    }
}
