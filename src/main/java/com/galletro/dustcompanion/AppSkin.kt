/*
 * Turns one named palette into Compose Material 3 color schemes and picks an integer splash value
 * for each mode; both methods depend only on the dark flag and keep no state.
 */
package com.galletro.dustcompanion

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** An interface palette with its dark and light color schemes and splash colors. */
data class AppSkin(
    val name: String,
    val background: Color,
    val surface: Color,
    val accent: Color,
    val light: Color,
    val lightPrimary: Color,
    val darkSplash: Int,
    val lightSplash: Int
) {
    /**
     * Dark mode builds on accent, background and surface; light mode switches to lightPrimary and
     * light with a fixed white surface. Text, tertiary and outline colors are fixed for each mode,
     * and roles not listed keep the Material defaults.
     */
    fun scheme(dark: Boolean): ColorScheme = if (dark) darkColorScheme(
        primary = accent,
        onPrimary = background,
        primaryContainer = surface,
        onPrimaryContainer = accent,
        secondary = accent,
        tertiary = Color(0xFFF4C97A),
        background = background,
        surface = surface,
        onSurface = Color(0xFFF0F5F3),
        onSurfaceVariant = Color(0xFFC6D1CC),
        outline = Color(0xFF80958A)
    ) else lightColorScheme(
        primary = lightPrimary,
        onPrimary = Color.White,
        primaryContainer = light,
        onPrimaryContainer = lightPrimary,
        secondary = lightPrimary,
        tertiary = Color(0xFF76501A),
        background = light,
        surface = Color.White,
        onSurface = Color(0xFF18221E),
        onSurfaceVariant = Color(0xFF43524A),
        outline = Color(0xFF64766B)
    )

    /**
     * Returns darkSplash when dark is true, otherwise lightSplash.
     */
    fun splash(dark: Boolean) = if (dark) darkSplash else lightSplash
}
