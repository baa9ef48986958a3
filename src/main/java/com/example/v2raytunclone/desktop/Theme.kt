/*
 * Maps the Brand colours onto a dark Material 3 colour scheme and wraps content in MaterialTheme,
 * so components beneath it that read MaterialTheme.colorScheme get these colours.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Dark Material 3 theme built from [Brand]'s colours. */
@Composable
fun Theme(content: @Composable () -> Unit) {
    // Only the listed roles are set; every other role keeps darkColorScheme's default. Each
    // on-colour is the text colour drawn over its matching fill, for example ink text on the blue
    // primary.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Brand.blue,
            onPrimary = Brand.ink,
            secondary = Brand.purple,
            onSecondary = Brand.ink,
            background = Brand.ink,
            onBackground = Brand.textPrimary,
            surface = Brand.surface,
            onSurface = Brand.textPrimary,
            surfaceVariant = Brand.surfaceHi,
            onSurfaceVariant = Brand.textMuted,
            outline = Brand.border,
            error = Brand.danger,
        ),
        content = content,
    )
}
