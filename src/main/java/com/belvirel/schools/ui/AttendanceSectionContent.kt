/*
 * Renders one attendance section from a JSON object as a collapsible block: a tappable header row
 * summarising present and absent counts, and, while expanded, the detailed attendance content
 * below it. The caller owns the open, tab and marking states, and this composable only flips open
 * when the header is tapped. The tab value picks the header label, and the same tab and marking
 * state objects are handed on to the detail content.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.number
import com.belvirel.schools.data.string

import org.json.JSONObject

@Composable
internal fun AttendanceSectionContent(
    open: MutableState<Boolean>,
    section: JSONObject,
    tab: MutableState<Int>,
    controller: SchoolController,
    child: String,
    marking: MutableState<JSONObject?>
) {
    Column(
        modifier = Modifier.padding(
            horizontal = SectionInset,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keyed on the state object, so the lambda is rebuilt only when a different MutableState
        // is passed. It reads open.value at click time, so it never toggles from a stale value.
        val onToggle = remember(open) {
            {
                open.value = !open.value
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .heightIn(min = 86.dp)
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (tab.value == 0) monthName(section.string("month")) else section.string("title"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    (section.number("present") + section.number("late")).toString(),
                    style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
                )
                Text(
                    "Presente",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    section.number("absent").toString(),
                    color = if (section.number("absent") > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
                )
                Text(
                    "Ausente",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Icon(
                if (open.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = if (open.value) "Contraer detalle" else "Expandir detalle",
                modifier = Modifier.size(RowTrailingIconSize),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // The detail is composed only while expanded, so a collapsed section builds none of its
        // content.
        if (open.value) {
            Surface(
                modifier = Modifier.padding(bottom = 15.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                AttendanceDetailContent(section, controller, child, tab, marking)
            }
        }
    }
}

/**
 * Horizontal inset applied to the whole section, header and detail alike.
 */
private val SectionInset = 15.dp

/**
 * Size of the expand/collapse icon at the end of the header row.
 */
private val RowTrailingIconSize = 22.dp
