/*
 * Defines the app's dark palette as ARGB colors, several of which feed the color scheme in
 * Theme.kt.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val MidnightBackground = Color(0xFF090C14)
val MidnightSurface = Color(0xFF121724)
val MidnightSurfaceVariant = Color(0xFF1B2336)
/**
 * Alpha 0xCC (about 80% opaque) lets content beneath show through, unlike the other colors here,
 * which are fully opaque.
 */
val MidnightGlass = Color(0xCC161D2E)

val ElectricCyan = Color(0xFF00F2FE)
val ElectricTeal = Color(0xFF2CE5B5)
val CoralHeart = Color(0xFFFF3B5C)
val WarmAmber = Color(0xFFFFB84D)
val SoftViolet = Color(0xFF9B6BFF)

val TextPrimary = Color(0xFFF5F8FF)
val TextSecondary = Color(0xFFA3B1CC)
val TextMuted = Color(0xFF687794)
val ErrorRed = Color(0xFFFF5263)
