/*
 * Builds the window icon painter by decoding window-icon.png from the classpath with Skia and
 * wrapping the result for Compose. Each call decodes the file again, and a missing resource throws
 * through the !!.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

object WindowIcons {
    /** The window's icon: a placeholder, one solid circle in the brand colour (window-icon.png). */
    fun mainIcon(): Painter = BitmapPainter(
        Image.makeFromEncoded(
            WindowIcons::class.java.getResourceAsStream("/window-icon.png")!!.use { it.readBytes() },
        ).toComposeImageBitmap(),
    )
}
