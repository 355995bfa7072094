/*
 * Builds two Compose screens that read from and act on a shared SchoolController. SchoolPicker
 * shows the controller's schools as tappable cards between a heading and a profile link. When
 * there are no schools, a notice card takes the place of the cards. HomeScreen works out a short
 * greeting name from the signed-in user and hands the scrolling list's scope to homeScreenContent
 * to fill.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string

/**
 * Reads c.schools on each composition. Tapping a card calls chooseSchool, and the bottom button
 * calls navigate with Page.PROFILE, so both actions on this screen go through the controller.
 */
@Composable
fun SchoolPicker(c: SchoolController) {
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            Column(Modifier.padding(bottom = Dimens.sectionGap)) {
                BrandMark(Modifier.size(Dimens.heroTitle))
                H1("Choose School"); Muted("Select the organization to enter.")
            }
        }
        // When schools is empty, the items call below emits nothing, so the header, this notice
        // and the profile button are the only rows.
        if (c.schools.isEmpty()) item { Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(Dimens.cardPadding), verticalArrangement = Arrangement.spacedBy(Dimens.tightGap)) { Text("No schools available", color = White, fontWeight = FontWeight.Bold); Muted("Ask school staff or sign in with a School ID. If this stays empty, the Resource Server controller may have an empty catalog.") } } }
        // The whole card is the tap target and hands the tapped school to chooseSchool.
        items(c.schools) { s -> Card(Modifier.fillMaxWidth().clickable { c.chooseSchool(s) }) { Row(Modifier.padding(Dimens.cardPadding), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.cardGap)) { SchoolBrandMark(c, logoUrl = s.string("logo_url")); Column(Modifier.weight(1f)) { Text(s.string("display_name"), color = White, fontWeight = FontWeight.Bold); Muted(s.string("website")) }; Icon(Icons.Rounded.ChevronRight, null, tint = Gray) } } }
        // Sits after the school cards, so it is the last row and appears only below the full list.
        item {
            TextButton(onClick = { c.navigate(Page.PROFILE) }) {
                Icon(Icons.Rounded.Person, null); Spacer(Modifier.width(Dimens.pillGap)); Text("View Profile")
            }
        }
    }
}

@Composable
fun HomeScreen(c: SchoolController) {
    // For example, a display_name of "Ana Maria Lopez" gives "Ana", and a name with no space is
    // kept whole.
    val me = c.user
    // First word of the display name, or empty when there is no signed-in user.
    val first = me?.string("display_name")?.substringBefore(' ').orEmpty()

    // Passes this LazyColumn's item scope explicitly, so homeScreenContent adds its rows into this
    // list with the controller and first name in hand.
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) { homeScreenContent(c, first, this) }
}
