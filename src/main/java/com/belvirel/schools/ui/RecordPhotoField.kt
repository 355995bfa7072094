/*
 * Compose UI for attaching a photo to a record, and a student record form that uses it.
 * RecordPhotoField shows a preview of newly picked bytes, or else the stored photo, or else a
 * blank tile. It passes gallery or camera picks to the hosting MainActivity, which returns the
 * bytes through onChange. StudentRecordForm keeps those bytes in local state. When the controller
 * supports record photos, it saves the record and photo together; otherwise it sends a plain POST
 * or PATCH.
 */
package com.belvirel.schools.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string
import org.json.JSONObject

@Composable
fun RecordPhotoField(
    c: SchoolController,
    bytes: ByteArray?,
    existing: String = "",
    label: String = "Foto del expediente",
    onChange: (ByteArray) -> Unit
) {
    // If the host activity is not a MainActivity, this is null and both picker buttons do nothing.
    val activity = LocalActivity.current as? MainActivity
    // Decoding is keyed on bytes, so it reruns only when new bytes arrive. Bytes that fail to
    // decode give a null preview, which falls through to the existing photo or the blank tile.
    val preview = remember(bytes) {
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    SurfaceCard(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .45f)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            if (preview != null) {
                Image(preview, "Foto seleccionada", Modifier.size(72.dp).clip(RoundedCornerShape(19.dp)), contentScale = ContentScale.Crop)
            } else if (existing.isNotBlank()) {
                PhotoAvatar(c, existing, "Foto", size = 72.dp)
            } else {
                Surface(modifier = Modifier.size(72.dp), shape = RoundedCornerShape(19.dp), color = MaterialTheme.colorScheme.primaryContainer) {}
            }
            Column(Modifier.weight(1f)) {
                // Both buttons are disabled while the controller is busy; the gallery button
                // passes false and the camera button passes true.
                TextButton({ activity?.selectDraftPhoto(false, onChange) }, enabled = !c.busy) { Text("Galería") }
                TextButton({ activity?.selectDraftPhoto(true, onChange) }, enabled = !c.busy) { Text("Cámara") }
            }
        }
        Text("La foto se guardará con el expediente.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun StudentRecordForm(c: SchoolController, old: JSONObject?, onDismiss: () -> Unit) {
    // Keyed on user, school and record id, so switching any of them drops the unsaved photo and
    // the tracked record.
    var photo by remember(c.userId, c.schoolId, old?.string("id")) { mutableStateOf<ByteArray?>(null) }
    // Replaced through saveRecordWithPhoto's callback, so later saves from this form start from
    // the returned record rather than old.
    var saved by remember(c.userId, c.schoolId, old?.string("id")) { mutableStateOf(old) }
    RecordForm(c, if (old == null) "Nuevo expediente" else "Editar expediente", studentFields(old), onDismiss, onSave = { body ->
        if (c.hasRecordPhotos) {
            c.saveRecordWithPhoto("student", saved, body, photo, { saved = it }, onDismiss)
        } else {
            // Only edits send a revision; optInt yields 0 when the field is absent.
            old?.let { body.put("revision", it.optInt("revision")) }
            // An edit of id "42" becomes PATCH "students/42"; a new record becomes POST
            // "students".
            c.mutation("students${old?.let { "/${it.string("id")}" }.orEmpty()}", if (old == null) "POST" else "PATCH", body, onSuccess = onDismiss)
        }
    }, additionalContent = { if (c.hasRecordPhotos) RecordPhotoField(c, photo, old?.string("photo_id").orEmpty(), "Foto del alumno") { photo = it } })
}
