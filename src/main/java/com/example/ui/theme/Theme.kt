/*
 * Builds one dark Material 3 color scheme from the palette colors and wraps content in
 * MaterialTheme with it and the app Typography. The dark scheme is applied regardless of the
 * device's light or dark setting.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep darkColorScheme's defaults; each on* color is the color for text and icons
 * drawn over its matching role.
 */
private val VoxAnonColorScheme = darkColorScheme(
    primary = ElectricCyan,
    onPrimary = Color(0xFF002024),
    primaryContainer = Color(0xFF0B3942),
    onPrimaryContainer = ElectricCyan,
    secondary = CoralHeart,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF471220),
    onSecondaryContainer = Color(0xFFFFB2BC),
    tertiary = WarmAmber,
    onTertiary = Color(0xFF281900),
    background = MidnightBackground,
    onBackground = TextPrimary,
    surface = MidnightSurface,
    onSurface = TextPrimary,
    surfaceVariant = MidnightSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    error = ErrorRed,
    onError = Color.White
)

/**
 * Descendants read these values through MaterialTheme.colorScheme and MaterialTheme.typography.
 */
@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = VoxAnonColorScheme,
        typography = Typography,
        content = content
    )
}
