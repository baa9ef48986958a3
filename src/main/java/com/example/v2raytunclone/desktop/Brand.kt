package com.example.v2raytunclone.desktop

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB, so border's 0x3D alpha makes it mostly transparent. ice and textPrimary share a
 * value but are separate fields.
 */
object Brand {
    val ink = Color(0xFF0B0D10)
    val surface = Color(0xFF071A15)
    val surfaceHi = Color(0xFF102D24)
    val border = Color(0x3D6BBBA1)
    val textPrimary = Color(0xFFF2FFF9)
    val textMuted = Color(0xFF9BA3AE)
    val ice = Color(0xFFF2FFF9)
    val blueLight = Color(0xFF7FE7D5)
    val blue = Color(0xFF3DDC97)
    val purple = Color(0xFF22C58A)
    val purpleLight = Color(0xFF7FE7D5)
    val deep = Color(0xFF071A15)
    val success = Color(0xFF3DDC97)
    val danger = Color(0xFFFF5A5F)
    val warn = Color(0xFFFFB84D)
}
