/*
 * Shows a remote image once it loads, and a drawn fallback until then or if loading fails. Each
 * composable keeps the decoded bitmap in remembered state keyed on its inputs, fetches bytes
 * through the controller's api in a LaunchedEffect, and decodes them on the IO dispatcher.
 */
package com.belvirel.schools.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.SchoolController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PhotoAvatar(c: SchoolController, photo: String, name: String, gender: String = "", size: Dp = 48.dp, profile: Boolean = false) {
    // Keying on user, school and photo resets the bitmap to null whenever any of them changes, so
    // the fallback Avatar shows until the new load finishes.
    val bm = remember(c.userId, c.schoolId, photo) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(c.userId, c.schoolId, photo) {
        // A blank photo skips the request, and runCatching swallows fetch or decode errors, so the
        // fallback stays.
        if (photo.isNotBlank()) runCatching {
            // Profile photos come from the files endpoint; other photos use the controller's file URL
            val u = if (profile) "/v1/files/$photo" else c.endpointFile(photo)
            val bytes = c.api.bytes(u)
            // decodeByteArray returns null for undecodable bytes, which also leaves the fallback
            // in place.
            bm.value = withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }
    val b = bm.value
    // The corner radius is a third of the size, so 48.dp gives 16.dp; the border is white at 10%
    // alpha in dark theme and black otherwise.
    if (b == null) Avatar(name, gender, size) else Image(b, name, Modifier.size(size).clip(RoundedCornerShape(size / 3)).border(1.dp, (if (isSystemInDarkTheme()) Color.White else Color.Black).copy(alpha = 0.1f), RoundedCornerShape(size / 3)), contentScale = ContentScale.Crop)
}

@Composable
fun SchoolBrandMark(c: SchoolController, size: Dp = 44.dp, logoUrl: String? = null) {
    // An explicit logoUrl wins; otherwise school.logo_url from bootstrap is used, and a missing
    // value becomes empty, which skips loading.
    val logo = logoUrl ?: c.bootstrap.optJSONObject("school")?.optString("logo_url").orEmpty()
    val bm = remember(logo) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(logo) {
        if (logo.isNotBlank()) runCatching {
            val bytes = c.api.brand(logo)
            bm.value = withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
    }
    val b = bm.value
    if (b == null) Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primary) {
        Icon(Icons.Outlined.School, null, Modifier.size(size), tint = MaterialTheme.colorScheme.onPrimary)
    } else Image(b, "Logo de la escuela", Modifier.size(size).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Fit)
}
