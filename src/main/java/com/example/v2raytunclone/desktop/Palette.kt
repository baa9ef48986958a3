package com.example.v2raytunclone.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

/**
 * Общие элементы фирменного градиента RealityVPN.
 */

private val BrandStops = arrayOf(
    0.00f to Brand.textPrimary,
    0.20f to Brand.ice,
    0.43f to Brand.purple,
    0.62f to Brand.blueLight,
    0.82f to Brand.blue,
    1.00f to Brand.deep,
)

/** Радиальный градиент «из центра». */
fun brandOrbBrush(radius: Float): Brush =
    Brush.radialGradient(*BrandStops, center = Offset.Unspecified, radius = radius)

/** Линейный градиент. */
fun brandLinearBrush(): Brush =
    Brush.linearGradient(*BrandStops)
