/*
 * Renders one communication card from a JSONObject: an icon and title row, an author line, a body
 * preview, and a footer with a status-or-count label and a timestamp. Every field is read through
 * the string and number helpers. The draft status is checked twice: once to pick the icon and
 * again to pick the footer label.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string
import org.json.JSONObject

/**
 * Holds the JSON record for its whole life; nothing is cached, so every recomposition reads the
 * fields again.
 */
internal class CommunicationItemContent(
    private val communication: JSONObject
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Drafts get the edit-note icon and every other status gets the mail icon; the
                // icon is decorative, so it has no content description.
                Icon(
                    if (string(communication, "status") == "draft") Icons.Outlined.EditNote else Icons.Outlined.MailOutline,
                    contentDescription = null,
                    modifier = Modifier.size(23.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                // Weight 1 lets the title take all the width left over, which pushes the unread
                // dot to the end of the row.
                Text(string(communication, "title"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // optBoolean yields false when the key is absent, so the dot only shows for
                // records marked unread.
                if (communication.optBoolean("unread")) Box(Modifier.size(7.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
            }
            Text(
                "De: ${string(communication, "author_name")}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                string(communication, "body"),
                lineHeight = 23.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The first matching branch wins. A draft with file_count 2 still reads
                // "Borrador"; otherwise file_count 1 gives "1 adjunto", and file_count 0 with
                // reply_count 3 gives "3 respuestas". With both counts at zero, group_name is
                // shown, with "Comunicado escolar" passed as its fallback.
                Text(
                    when {
                        string(communication, "status") == "draft" -> "Borrador"
                        // Only a count of exactly 1 takes the singular word; any larger count uses
                        // the plural.
                        number(communication, "file_count") > 0 -> "${number(communication, "file_count")} ${
                            if (number(communication, "file_count") == 1L) "adjunto" else "adjuntos"
                        }"
                        number(communication, "reply_count") > 0 -> "${number(communication, "reply_count")} ${
                            if (number(communication, "reply_count") == 1L) "respuesta" else "respuestas"
                        }"
                        else -> string(communication, "group_name", "Comunicado escolar")
                    },
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
                // last_activity is preferred, with created_at passed as its fallback, and stamp
                // formats the result.
                Text(
                    stamp(string(communication, "last_activity", string(communication, "created_at"))),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
