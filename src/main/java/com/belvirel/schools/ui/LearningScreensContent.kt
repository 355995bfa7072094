/*
 * Supplies fixed pieces of Compose content, icons and Spanish labels and notices, for the
 * calendar, messaging and attendance screens. Each value is a composable lambda, and its receiver
 * type decides which slot it fits. RowScope lambdas fill row-based content such as button bodies.
 * LazyItemScope lambdas are bodies for lazy list items. Lambdas with no receiver suit icon or
 * label slots. The values are object properties, so each lambda is built once and the same
 * instance is passed on every recomposition.
 */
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

internal object LearningScreensContent {
    /**
     * The icon has a null contentDescription because the "Filtrar" text beside it already names
     * the action, so accessibility services read the label once. The icon is 18dp with a 7dp gap
     * before the text.
     */
    internal val filterLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.FilterList,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text("Filtrar")
    }
    /**
     * Icons shown without text carry their own contentDescription, so accessibility services still
     * announce what the control does.
     */
    internal val previousPeriodIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = "Periodo anterior",
        )
    }
    /**
     * Shows the same text as dayTodayLabel, but the two are separate instances and can change
     * independently.
     */
    internal val todayLabel: @Composable RowScope.() -> Unit = {
        Text("Hoy")
    }
    internal val nextPeriodIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "Periodo siguiente",
        )
    }
    /**
     * The colour is read from MaterialTheme when the lambda composes, so the divider follows theme
     * changes. Its alpha is 0.7 times the outlineVariant colour.
     */
    internal val monthDivider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f),
        )
    }
    /**
     * The small text in onSurfaceVariant colour marks this as a secondary status line.
     */
    internal val calendarLoadingText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Actualizando agenda…",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    internal val markAttendanceLabel: @Composable RowScope.() -> Unit = {
        Text("Registrar asistencia")
    }
    internal val messageSearchLabel: @Composable () -> Unit = {
        Text("Buscar mensaje")
    }
    /**
     * This icon is decorative, so its contentDescription is null, unlike searchButtonIcon, which
     * stands alone as an action and is announced as "Buscar".
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
        )
    }
    internal val searchButtonIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowForward,
            contentDescription = "Buscar",
        )
    }
    internal val previousPageLabel: @Composable RowScope.() -> Unit = {
        Text("Anterior")
    }
    internal val nextPageLabel: @Composable RowScope.() -> Unit = {
        Text("Siguiente")
    }
    /**
     * Passes a fixed notice string to MessageBox. The text tells staff to add files before
     * publishing, because a draft is not yet visible to families.
     */
    internal val draftNotice: @Composable LazyItemScope.() -> Unit = {
        MessageBox("Borrador. Agrega los archivos antes de publicarlo; todavía no es visible para las familias.")
    }
    /**
     * The 10dp vertical padding is added here rather than by the caller, so the empty-state text
     * keeps its own spacing inside the list.
     */
    internal val noRepliesText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Aún no hay respuestas en esta conversación.",
            modifier = Modifier.padding(vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    internal val replyLabel: @Composable () -> Unit = {
        Text("Tu respuesta")
    }
    /**
     * Shown in place of reply input when replies are disabled for the announcement, and passed to
     * MessageBox like draftNotice.
     */
    internal val repliesClosedNotice: @Composable LazyItemScope.() -> Unit = {
        MessageBox("El personal no ha habilitado respuestas para este comunicado.")
    }
    /**
     * A list item, so the page title scrolls with the attendance content.
     */
    internal val attendanceHeading: @Composable LazyItemScope.() -> Unit = {
        PageTitle(
            title = "Asistencia",
            subtitle = "El historial diario y por clase de cada alumno.",
        )
    }
    internal val allStudentsLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Groups,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text("Ver todos los alumnos")
    }
    /**
     * This pair mirrors the period chevrons, but its descriptions name a year step.
     */
    internal val previousYearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = "Año anterior",
        )
    }
    internal val nextYearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "Año siguiente",
        )
    }
    internal val markDayLabel: @Composable RowScope.() -> Unit = {
        Text("Registrar día")
    }
    /**
     * Tells the user that excused absences and unrecorded days are not counted in the attendance
     * percentage.
     */
    internal val percentageNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Justificadas y días sin registrar quedan fuera del porcentaje.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    internal val movementsLabel: @Composable RowScope.() -> Unit = {
        Text("Ver movimientos de todo el centro")
    }
    internal val updateRecordLabel: @Composable RowScope.() -> Unit = {
        Text("Actualizar registro")
    }
    internal val viewClassLabel: @Composable RowScope.() -> Unit = {
        Text("Ver clase")
    }
    /**
     * Same icon as filterLabel, but it stands alone, so it needs a description.
     */
    internal val filterCalendarIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.FilterList,
            contentDescription = "Filtrar agenda",
        )
    }
    internal val newEventIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = "Nueva actividad",
        )
    }
    /**
     * Uses the same description as previousPeriodIcon, so accessibility services announce this day
     * step as a period step.
     */
    internal val previousDayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = "Periodo anterior",
        )
    }
    internal val dayTodayLabel: @Composable RowScope.() -> Unit = {
        Text("Hoy")
    }
    /**
     * Mirrors previousDayIcon, with the same description as nextPeriodIcon.
     */
    internal val nextDayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "Periodo siguiente",
        )
    }
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Listo")
    }
    /**
     * Its text matches filterCalendarIcon's description, which keeps the spoken action and the
     * visible title consistent.
     */
    internal val filterCalendarTitle: @Composable () -> Unit = {
        Text("Filtrar agenda")
    }
}
