/*
 * Builds the app's Material 3 theme from two color schemes, one shape scale and one typography
 * set, and ClearFlowTheme joins them by choosing dark or light colors and wrapping the given
 * content in MaterialTheme. Shapes and typography are the same in both modes; only the color
 * scheme changes.
 */
package com.telletia.nfc.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Signal and Copper are the primary and secondary accents of the dark scheme only; the light
 * scheme sets its own darker tints.
 */
private val Signal = Color(0xFF2FD4BD)
private val Copper = Color(0xFFF0A05A)
private val Danger = Color(0xFFF0584A)      // errors

/**
 * Color roles not passed here keep the darkColorScheme defaults; outlineVariant is set here but
 * not in LightColors, so light mode keeps the library default for it.
 */
private val DarkColors = darkColorScheme(
    primary = Signal,
    onPrimary = Color(0xFF04211D),
    secondary = Copper,
    onSecondary = Color(0xFF2A1404),
    background = Color(0xFF0A0E1A),
    onBackground = Color(0xFFE8ECF5),
    surface = Color(0xFF121829),
    onSurface = Color(0xFFE8ECF5),
    surfaceVariant = Color(0xFF161D33),
    onSurfaceVariant = Color(0xFF8B97B3),
    error = Danger,
    outline = Color(0xFF243049),
    outlineVariant = Color(0xFF1B2238),
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF0E9384),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFFB1531F),
    onSecondary = Color(0xFFFFFFFF),
    background = Color(0xFFF6F8FB),
    onBackground = Color(0xFF0F172A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF5B6B86),
    error = Color(0xFFD92D20),
    outline = Color(0xFFE2E8F0),
)

/**
 * Corner radii rise from 8dp to 24dp across the five size steps.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Base holds the default Material typography, and copy changes only the styles listed, so styles
 * such as displayLarge and labelSmall keep their defaults.
 */
private val Base = Typography()
private val AppTypography = Base.copy(
    headlineMedium = Base.headlineMedium.copy(
        fontSize = 22.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp, lineHeight = 28.sp,
    ),
    headlineSmall = Base.headlineSmall.copy(
        fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp,
    ),
    titleLarge = Base.titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
    titleMedium = Base.titleMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
    titleSmall = Base.titleSmall.copy(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.4.sp, lineHeight = 16.sp),
    bodyLarge = Base.bodyLarge.copy(fontSize = 15.sp, lineHeight = 21.sp),
    bodyMedium = Base.bodyMedium.copy(fontSize = 13.5.sp, lineHeight = 19.sp),
    bodySmall = Base.bodySmall.copy(fontSize = 12.sp, lineHeight = 17.sp),
    labelLarge = Base.labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    labelMedium = Base.labelMedium.copy(fontSize = 11.5.sp, letterSpacing = 0.4.sp),
)

@Composable
fun ClearFlowTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    // The choice rests only on the parameter, which defaults to true, so callers that omit it get
    // dark colors whatever the system setting is.
    val scheme = if (darkTheme) DarkColors else LightColors
    MaterialTheme(colorScheme = scheme, shapes = AppShapes, typography = AppTypography, content = content)
}
