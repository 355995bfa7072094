/*
 * Holds fixed composable lambdas used as slot content: an indeterminate full-width progress bar,
 * two section headers in the titleLarge style, a retry label, a button label with a trailing icon,
 * and an empty-group placeholder. The receiver type of each lambda decides where it can be passed:
 * LazyItemScope ones go into lazy list items and RowScope ones into row-based slots such as button
 * content.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * With no progress value passed, the bar animates without end.
 */
internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(Modifier.fillMaxWidth()) }
internal val retryLabel: @Composable RowScope.() -> Unit = { Text("Volver a intentar") }
internal val salaryHeader: @Composable LazyItemScope.() -> Unit = { Text("Acuerdos salariales", style = MaterialTheme.typography.titleLarge) }
internal val payableHeader: @Composable LazyItemScope.() -> Unit = { Text("Importes por pagar", style = MaterialTheme.typography.titleLarge) }
/**
 * Renders nothing, for slots that need a composable but should stay blank.
 */
internal val emptyContent: @Composable () -> Unit = {}
/**
 * The 8 dp spacer keeps the trailing icon off the text; the null description leaves the icon
 * unannounced, since the text already labels the button.
 */
internal val openPanelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Abrir panel web de Sampleco")
    Spacer(Modifier.width(8.dp))
    Icon(Icons.Outlined.OpenInNew, contentDescription = null)
}
internal val emptyGroupState: @Composable LazyItemScope.() -> Unit = { EmptyState("Un grupo por reunir", "Sus inscripciones aparecerán aquí.", Icons.Outlined.Groups) }
