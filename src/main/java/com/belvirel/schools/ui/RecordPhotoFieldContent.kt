/*
 * Holds reusable Compose content lambdas for a photo field: a centered person-icon placeholder and
 * two Spanish icon-plus-text labels whose RowScope receiver means they can only be invoked inside
 * a Row-based content slot.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object RecordPhotoFieldContent {
    /**
     * Fills the whole parent so the 34 dp icon stays centered at whatever size the caller gives
     * the frame.
     */
    internal val photoPlaceholder: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A null contentDescription marks the icon as decorative, and its tint follows the
            // theme's onPrimaryContainer color.
            Icon(imageVector = Icons.Outlined.PersonOutline, contentDescription = null, modifier = Modifier.size(34.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
    /**
     * The icon is unlabeled, so the Text is the only accessible label, and the 7 dp spacer
     * separates it from the icon.
     */
    internal val choosePhotoLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.PhotoLibrary, contentDescription = null)
        Spacer(Modifier.width(7.dp))
        Text("Elegir foto")
    }
    /**
     * Uses the same layout as choosePhotoLabel and differs only in its icon and text.
     */
    internal val takePhotoLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.CameraAlt, contentDescription = null)
        Spacer(Modifier.width(7.dp))
        Text("Tomar foto")
    }
}
