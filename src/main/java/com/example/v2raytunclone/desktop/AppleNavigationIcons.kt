package com.example.v2raytunclone.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// Navigation icons drawn as rounded 1.7-wide black outlines on a 24x24 grid.

// Exposed under the material icon names used by the navigation.
val Icons.Filled.Language: ImageVector get() = globe
/**
 * These use get() instead of initializers, so they read the private vals declared further down at
 * access time, after the file has initialized.
 */
val Icons.Filled.CellTower: ImageVector get() = tower
val Icons.Filled.ChatBubbleOutline: ImageVector get() = chat
val Icons.Filled.CreditCard: ImageVector get() = card
val Icons.Filled.PowerSettingsNew: ImageVector get() = power

// Builds a 24dp stroked icon from a single path.
private fun outline(name: String, block: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
        pathData = PathBuilder().also(block).nodes,
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.7f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()

// Power: line up with a broken circle.
private val power = outline("Power") {
    moveTo(12f, 3f); lineTo(12f, 11f)
    moveTo(6.4f, 5.8f); curveTo(1f, 10f, 3.6f, 21f, 12f, 21f); curveTo(20.4f, 21f, 23f, 10f, 17.6f, 5.8f)
}

// Card: rounded frame with a magnetic stripe and a short code strip.
private val card = outline("Credit card") {
    moveTo(4f, 5f); lineTo(20f, 5f); quadTo(22f, 5f, 22f, 7f); lineTo(22f, 17f); quadTo(22f, 19f, 20f, 19f); lineTo(4f, 19f); quadTo(2f, 19f, 2f, 17f); lineTo(2f, 7f); quadTo(2f, 5f, 4f, 5f)
    moveTo(2f, 9f); lineTo(22f, 9f)
    moveTo(6f, 15f); lineTo(10f, 15f)
}

// Support: speech bubble with two text lines.
private val chat = outline("Support") {
    // close() returns to 7,18 and draws the bubble's bottom edge up to the tail.
    moveTo(7f, 18f); lineTo(3f, 21f); lineTo(3f, 7f); quadTo(3f, 3f, 7f, 3f); lineTo(17f, 3f); quadTo(21f, 3f, 21f, 7f); lineTo(21f, 14f); quadTo(21f, 18f, 17f, 18f); close()
    moveTo(7f, 8f); lineTo(17f, 8f)
    moveTo(7f, 12f); lineTo(14f, 12f)
}

// LTE: center stick with signal arcs on both sides (anchored at the base).
private val tower = outline("LTE") {
    moveTo(12f, 8f); lineTo(12f, 21f)
    moveTo(8f, 21f); lineTo(12f, 13f); lineTo(16f, 21f)
    moveTo(8f, 5f); curveTo(5f, 7f, 5f, 11f, 8f, 13f)
    moveTo(16f, 5f); curveTo(19f, 7f, 19f, 11f, 16f, 13f)
    // With control x at 0, the arc's widest point is x = 1.25. Half the 1.7 stroke still clears
    // the edge.
    moveTo(5f, 2f); curveTo(0f, 6f, 0f, 12f, 5f, 16f)
    moveTo(19f, 2f); curveTo(24f, 6f, 24f, 12f, 19f, 16f)
}

// Locations: globe with meridian and equator.
private val globe = outline("Locations") {
    // Two cubics whose control points sit 13.3 past the centre (4/3 of the radius 10) approximate
    // a circle of radius 10 around 12,12. At the midpoint y is 0.125·12·2 + 0.75·25.3 ≈ 22, so the
    // outline stays inside the grid.
    moveTo(22f, 12f); curveTo(22f, 25.3f, 2f, 25.3f, 2f, 12f); curveTo(2f, -1.3f, 22f, -1.3f, 22f, 12f)
    moveTo(12f, 2f); curveTo(5f, 7f, 5f, 17f, 12f, 22f); curveTo(19f, 17f, 19f, 7f, 12f, 2f)
    moveTo(2f, 12f); lineTo(22f, 12f)
}
