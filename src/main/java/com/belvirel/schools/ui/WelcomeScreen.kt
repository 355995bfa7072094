/*
 * Builds the welcome screen with Jetpack Compose as one scrollable column, capped in width and
 * centered, with every color taken from the MaterialTheme color scheme and every visible word from
 * string resources, except the single header letter and the feature numbers. WelcomeScreen stacks
 * the sections in order, calls FeatureLine once for each numbered row and calls SchoolIllustration
 * for the drawing. SchoolIllustration scales its shapes from the canvas height, so the drawing
 * keeps its proportions at any height. The only state is the remembered scroll position.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvirel.schools.R

/**
 * Pantalla de bienvenida: marca, ilustración, textos de presentación, tres
 * características, una invitación y el pie.
 */
@Composable
fun WelcomeScreen() {
    // The color scheme is read once here and reused by every section below, so all the screen's
    // colors follow the surrounding theme.
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colors.background,
    ) {
        // safeDrawingPadding keeps the content clear of system bars and cutouts, and TopCenter
        // centers the capped column when the screen is wider than 560dp.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Modifier order matters here. widthIn comes before fillMaxWidth, so the column fills
            // narrow screens but stops at 560dp on wide ones. verticalScroll comes before padding,
            // so the 28dp padding scrolls with the content instead of staying fixed.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Brand header: a rounded, tinted badge holding one serif letter, placed beside
                // two lines of brand text.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = colors.primaryContainer,
                    ) {
                        Text(
                            text = "m",
                            modifier = Modifier.padding(horizontal = 15.dp, vertical = 5.dp),
                            color = colors.onPrimaryContainer,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif,
                        )
                    }
                    Column {
                        Text(
                            text = stringResource(R.string.brand_metis),
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp,
                            letterSpacing = 1.sp,
                        )
                        Text(
                            text = stringResource(R.string.brand_schools),
                            color = colors.onSurfaceVariant,
                            fontSize = 11.sp,
                            letterSpacing = 3.sp,
                        )
                    }
                }

                // The fixed 184dp height sets the illustration's unit. At a density of 2 the
                // canvas is 368px tall, so each unit is 368 / 180, about 2.04px.
                SchoolIllustration(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(184.dp),
                )

                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        text = stringResource(R.string.welcome_eyebrow),
                        color = colors.primary,
                        style = MaterialTheme.typography.labelLarge,
                        letterSpacing = 1.sp,
                    )
                    Text(
                        text = stringResource(R.string.welcome_title),
                        fontSize = 36.sp,
                        lineHeight = 43.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Serif,
                    )
                    Text(
                        text = stringResource(R.string.welcome_description),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                        lineHeight = 25.sp,
                    )
                }

                HorizontalDivider(color = colors.outlineVariant)

                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The numbers are literal strings rather than resources, so a new feature
                    // needs its own line with the next number.
                    FeatureLine("01", stringResource(R.string.feature_schools))
                    FeatureLine("02", stringResource(R.string.feature_children))
                    FeatureLine("03", stringResource(R.string.feature_community))
                }

                // Invitation card, tinted with primaryContainer and using onPrimaryContainer text
                // so the text contrasts with the card.
                Surface(
                    shape = RoundedCornerShape(22.dp),
                    color = colors.primaryContainer,
                ) {
                    Column(
                        modifier = Modifier.padding(22.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.invitation_title),
                            color = colors.onPrimaryContainer,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = stringResource(R.string.invitation_description),
                            color = colors.onPrimaryContainer,
                            style = MaterialTheme.typography.bodyMedium,
                            lineHeight = 22.sp,
                        )
                    }
                }

                Text(
                    text = stringResource(R.string.footer),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    letterSpacing = 1.sp,
                )
            }
        }
    }
}

/**
 * Lays out one numbered row: the number in the primary color at label size, then the label at body
 * size, 14dp apart and centered vertically so the two text sizes line up.
 */
@Composable
private fun FeatureLine(number: String, label: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = number,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun SchoolIllustration(modifier: Modifier = Modifier) {
    // The colors are read before Canvas because its draw lambda is not composable and cannot read
    // MaterialTheme.
    val ink = MaterialTheme.colorScheme.primary
    val sage = MaterialTheme.colorScheme.secondaryContainer
    val cloud = MaterialTheme.colorScheme.surfaceVariant
    Canvas(modifier = modifier) {
        // Coordinates use a grid 180 units tall, and x is measured from centerX so the drawing
        // stays centered at any width. The shapes reach 124 units left of center (58 + 66 for the
        // first circle), so a canvas narrower than 248 units pushes them past its edges.
        val unit = size.height / 180f
        val centerX = size.width / 2f
        // Drawing order sets the layering: this background fills the whole canvas first, and each
        // later shape paints over the earlier ones.
        drawRoundRect(
            color = cloud,
            size = size,
            cornerRadius = CornerRadius(28f * unit),
        )
        // Drawn before the building outline so the outline sits on top of this circle.
        drawCircle(sage, radius = 66f * unit, center = Offset(centerX - 58f * unit, 88f * unit))
        // This is a fixed color literal, not taken from the theme, so it stays the same in every
        // color scheme.
        drawCircle(
            Color(0xFFE9C878),
            radius = 18f * unit,
            center = Offset(centerX + 92f * unit, 42f * unit),
        )
        // Five-point outline: walls from y 142 up to 77 and a peak at y 39 on the center line.
        // close joins the last point back to the first, which adds the bottom edge.
        val building = Path().apply {
            moveTo(centerX - 58f * unit, 142f * unit)
            lineTo(centerX - 58f * unit, 77f * unit)
            lineTo(centerX, 39f * unit)
            lineTo(centerX + 58f * unit, 77f * unit)
            lineTo(centerX + 58f * unit, 142f * unit)
            close()
        }
        // Stroke draws only the outline, so the circle and background stay visible inside the
        // shape.
        drawPath(building, color = ink, style = Stroke(width = 3f * unit))
        // Filled rectangle 24 × 30 units centered on centerX. Its bottom is at 112 + 30 = 142,
        // level with the bottom of the walls.
        drawRoundRect(
            ink,
            topLeft = Offset(centerX - 12f * unit, 112f * unit),
            size = Size(24f * unit, 30f * unit),
            cornerRadius = CornerRadius(3f * unit),
        )
        // Each value is a left edge relative to center. The outlined rectangles span -35 to -21
        // and 22 to 36, both at y 88 to 104.
        listOf(-35f, 22f).forEach { x ->
            drawRoundRect(
                ink,
                topLeft = Offset(centerX + x * unit, 88f * unit),
                size = Size(14f * unit, 16f * unit),
                cornerRadius = CornerRadius(3f * unit),
                style = Stroke(2f * unit),
            )
        }
        drawLine(
            ink,
            start = Offset(centerX - 86f * unit, 143f * unit),
            end = Offset(centerX + 86f * unit, 143f * unit),
            strokeWidth = 3f * unit,
        )
        // Vertical stroke from the peak at y 39 up to y 22.
        drawLine(
            ink,
            start = Offset(centerX, 39f * unit),
            end = Offset(centerX, 22f * unit),
            strokeWidth = 2f * unit,
        )
        // Joins the top of the vertical stroke and runs 15 units to the right of it.
        drawLine(
            ink,
            start = Offset(centerX, 22f * unit),
            end = Offset(centerX + 15f * unit, 22f * unit),
            strokeWidth = 3f * unit,
        )
    }
}

/**
 * The preview wraps the screen in MetisSchoolsTheme so that the MaterialTheme reads inside
 * WelcomeScreen get that theme's values.
 */
@Composable
@Preview(showBackground = true)
private fun WelcomePreview() {
    MetisSchoolsTheme { WelcomeScreen() }
}
