/*
 * Builds the app's Material 3 theme from three parts: light and dark colour schemes, a type scale
 * set in one variable font, and a composable that picks a scheme and wraps content in
 * MaterialTheme. The composable reads the system dark setting each time it composes and starts
 * from Dark or Light. When an accent is given, it replaces only the primary and primary-container
 * roles, so all other roles come from the base scheme. Both modes share the same type scale.
 */
package com.belvirel.schools.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.belvirel.schools.R

/**
 * Named brand colours; the light scheme uses Petrol, Ink, Muted and Sky directly.
 */
val Petrol = Color(0xFF087E83)
val Ink = Color(0xFF173541)
val Muted = Color(0xFF607781)
val Sky = Color(0xFFEAF2FD)
val Rose = Color(0xFFFCEEF3)

/** Plus Jakarta Sans — variable font, one file, every weight. */
@OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)
val Jakarta = FontFamily(
    listOf(400, 500, 600, 700).map {
        // Every weight points at the same font file, and the variation setting moves the font's
        // weight axis to that value, so FontWeight(600) is drawn at axis weight 600.
        Font(
            R.font.plus_jakarta_sans,
            FontWeight(it),
            variationSettings = FontVariation.Settings(FontVariation.weight(it)),
        )
    }
)

/**
 * Roles not listed here keep lightColorScheme's defaults.
 */
private val Light = lightColorScheme(
    primary = Petrol,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0F2F0),
    onPrimaryContainer = Color(0xFF095A5D),
    secondary = Color(0xFF557C8C),
    secondaryContainer = Sky,
    background = Color(0xFFF5F8FA),
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEBF0F3),
    onSurfaceVariant = Muted,
    error = Color(0xFFB23F45),
    errorContainer = Color(0xFFFDECEE),
    outlineVariant = Color(0xFFDCE6EB),
)

// "Petrol at night": deep blue-black surfaces with a luminous teal primary.
private val Dark = darkColorScheme(
    primary = Color(0xFF86D2CE),
    onPrimary = Color(0xFF00393D),
    primaryContainer = Color(0xFF174C50),
    onPrimaryContainer = Color(0xFFC0EFEB),
    background = Color(0xFF112329),
    onBackground = Color(0xFFE5F0F3),
    surface = Color(0xFF193038),
    onSurface = Color(0xFFE5F0F3),
    surfaceVariant = Color(0xFF213C45),
    onSurfaceVariant = Color(0xFFB3C7CE),
    error = Color(0xFFFFB2B9),
    outlineVariant = Color(0xFF3B5660),
)

/**
 * Line height defaults to size plus 7 sp, so style(16) gives 16 sp text on 23 sp lines.
 */
private fun style(size: Int, weight: FontWeight = FontWeight.Normal, line: Int = size + 7) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = Jakarta,
    lineHeight = line.sp,
)

// Type scale: large display and headline steps give strong size contrast.
private val Types = Typography(
    displayLarge = style(44, FontWeight.Bold, 51),
    displayMedium = style(38, FontWeight.Bold, 45),
    headlineLarge = style(32, FontWeight.Bold, 39),
    headlineMedium = style(27, FontWeight.Bold, 34),
    headlineSmall = style(23, FontWeight.SemiBold, 30),
    titleLarge = style(20, FontWeight.SemiBold),
    titleMedium = style(16, FontWeight.SemiBold),
    titleSmall = style(14, FontWeight.SemiBold),
    bodyLarge = style(16),
    bodyMedium = style(14),
    bodySmall = style(12),
    labelLarge = style(14, FontWeight.SemiBold),
    labelMedium = style(12, FontWeight.SemiBold),
    labelSmall = style(11, FontWeight.Medium),
)

/**
 * [brandAccent] re-tints the primary colours; the container colours are derived from it.
 * Null keeps the default petrol teal.
 */
@Composable
fun MetisSchoolsTheme(brandAccent: Color? = null, content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val scheme = when {
        // A null accent uses the base schemes unchanged.
        brandAccent == null -> if (dark) Dark else Light
        // In dark mode the accent is blended 60% toward white to stay readable on dark surfaces,
        // and the container is blended 35% toward black beneath white text.
        dark -> Dark.copy(
            primary = lerp(brandAccent, Color.White, 0.6f),
            onPrimary = Color(0xFF18213A),
            primaryContainer = lerp(brandAccent, Color.Black, 0.35f),
            onPrimaryContainer = Color.White,
        )
        else -> Light.copy(
            primary = brandAccent,
            primaryContainer = lerp(brandAccent, Color.White, 0.91f),
            onPrimaryContainer = brandAccent,
        )
    }
    // The same Types scale applies in both modes; only the colour scheme differs.
    MaterialTheme(colorScheme = scheme, typography = Types, content = content)
}
