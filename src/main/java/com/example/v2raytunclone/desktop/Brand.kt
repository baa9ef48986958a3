package com.example.v2raytunclone.desktop

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB, so Border's 0x3D alpha makes it mostly transparent. Ice and TextPrimary share a
 * value but are separate fields.
 */
object Brand {
    val Ink = Color(0xFF0B0D10)
    val Surface = Color(0xFF071A15)
    val SurfaceHi = Color(0xFF102D24)
    val Border = Color(0x3D6BBBA1)
    val TextPrimary = Color(0xFFF2FFF9)
    val TextMuted = Color(0xFF9BA3AE)
    val Ice = Color(0xFFF2FFF9)
    val BlueLight = Color(0xFF7FE7D5)
    val Blue = Color(0xFF3DDC97)
    val Purple = Color(0xFF22C58A)
    val PurpleLight = Color(0xFF7FE7D5)
    val Deep = Color(0xFF071A15)
    val Success = Color(0xFF3DDC97)
    val Danger = Color(0xFFFF5A5F)
    val Warn = Color(0xFFFFB84D)
}
