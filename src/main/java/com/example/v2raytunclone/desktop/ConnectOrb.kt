/*
 * Draws a circular power button whose layered look reflects an OrbState and animates from one
 * shared phase value. ConnectOrb builds size-dependent brushes, strokes and geometry in the cache
 * step of drawWithCache. It then reads the phase in onDrawBehind to spin the gradient bezel and,
 * while connecting, move a comet arc. Layers are painted back to front, so later circles cover
 * earlier ones. The box's content is PowerGlyph, a drawn icon whose tint follows the same state
 * choice as the accent ring.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Animated gradient power button.
 * Connecting: a comet travels the accent ring.
 */
@Composable
fun ConnectOrb(
    state: OrbState,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Shared animation phase → gradient rotation + comet travel.
    val phase = rememberAnimationPhase()

    // The size is fixed at 188dp. When enabled is false, taps are ignored but the orb still draws
    // and animates.
    Box(
        modifier = modifier
            .size(188.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .drawWithCache {
                // Everything before onDrawBehind depends only on size, so it is built in the cache
                // step rather than every frame. The phase is read only inside the draw block.
                val center = Offset(size.width / 2f, size.height / 2f)
                val radius = size.minDimension / 2f

                // The first and last stops share a colour, so the seam where the sweep wraps
                // around stays invisible while it rotates.
                val sweep = Brush.sweepGradient(
                    0.00f to Brand.textPrimary,
                    0.20f to Brand.blueLight,
                    0.48f to Brand.blue,
                    0.72f to Brand.purple,
                    0.90f to Brand.deep,
                    1.00f to Brand.textPrimary,
                    center = center,
                )
                // Core gradient, offset toward the upper-left.
                val core = Brush.radialGradient(
                    colors = listOf(Brand.surfaceHi, Brand.ink),
                    center = Offset(center.x * 0.82f, center.y * 0.78f),
                    radius = radius * 1.45f,
                )

                // For a 100px radius this gives a 5.5px comet stroke and a 172px arc box. The
                // comet therefore runs on a circle of radius 86px, inside the bezel band between
                // the 80px ink disk and the 91px gradient circle.
                val strokePx = radius * 0.055f
                val arcSize = Size(radius * 1.72f, radius * 1.72f)
                val arcTopLeft = Offset(center.x - arcSize.width / 2f, center.y - arcSize.height / 2f)
                val cometStroke = Stroke(width = strokePx, cap = StrokeCap.Round)

                onDrawBehind {
                    // The bezel makes one full turn per 16 phase units: phase 4 gives (4/16)*360 =
                    // 90°, and phase 20 gives 450 % 360 = 90° again.
                    val deg = (phase.floatValue / 16f) * 360f % 360f

                    // Soft diffused glow.
                    if (state == OrbState.Connected) {
                        // The glow fills the whole radius and appears only when Connected; later
                        // layers paint over its middle.
                        drawCircle(
                            color = Brand.blue.copy(alpha = 0.18f),
                            radius = radius,
                            center = center,
                        )
                    }
                    drawCircle(
                        color = Brand.purple.copy(alpha = 0.09f),
                        radius = radius * 0.97f,
                        center = center,
                    )

                    // Depth gradient bezel.
                    rotate(deg, pivot = center) {
                        // Rotating the canvas rather than the brush spins the sweep gradient about
                        // the centre while the circle itself stays in place.
                        drawCircle(sweep, radius = radius * 0.91f, center = center)
                    }
                    // This 0.9-alpha ink disk covers the bezel's middle, leaving the gradient
                    // visible only as a ring between 0.80 and 0.91 of the radius.
                    drawCircle(Brand.ink, radius = radius * 0.80f, center = center, alpha = 0.9f)

                    // Core.
                    drawCircle(core, radius = radius * 0.755f, center = center)

                    // Top-left specular highlight.
                    drawArc(
                        color = Color.White.copy(alpha = 0.15f),
                        startAngle = 208f,
                        sweepAngle = 86f,
                        useCenter = false,
                        topLeft = Offset(center.x - radius * 0.70f, center.y - radius * 0.70f),
                        size = Size(radius * 1.40f, radius * 1.40f),
                        style = Stroke(width = radius * 0.018f, cap = StrokeCap.Round),
                    )

                    // Accent hairline ring, tinted by state.
                    val ring = when (state) {
                        // This is the same colour choice as the glyph tint below, so the two
                        // should change together.
                        OrbState.Connected -> Brand.success
                        OrbState.Failed -> Brand.danger
                        else -> Color.White.copy(alpha = 0.18f)
                    }
                    // The hairline stroke is centred at 0.745 of the radius and spans about 0.736
                    // to 0.754, just inside the core's 0.755 edge.
                    drawCircle(
                        color = ring,
                        radius = radius * 0.745f,
                        center = center,
                        style = Stroke(width = radius * 0.018f),
                    )

                    // Connecting comet travels the accent ring.
                    if (state == OrbState.Connecting) {
                        // The modulo applies before -90 is added, so the comet starts at the top
                        // and makes one turn per 1.6 phase units, ten times the bezel's speed.
                        // Phase 0.4 gives -90 + 90 = 0°, the right side, since angles run
                        // clockwise from 3 o'clock.
                        drawArc(
                            color = Brand.ice,
                            startAngle = -90f + (phase.floatValue / 1.6f) * 360f % 360f,
                            sweepAngle = 34f,
                            useCenter = false,
                            topLeft = arcTopLeft,
                            size = arcSize,
                            style = cometStroke,
                        )
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Any state other than Connected or Failed falls through to textPrimary.
        val glyphColor = when (state) {
            OrbState.Connected -> Brand.success
            OrbState.Failed -> Brand.danger
            else -> Brand.textPrimary
        }
        PowerGlyph(color = glyphColor, glyphSize = 48.dp)
    }
}

/** Drawn power icon: arc with a gap at the top + vertical bar. */
@Composable
private fun PowerGlyph(color: Color, glyphSize: Dp) {
    Box(
        modifier = Modifier
            .size(glyphSize)
            .drawBehind {
                // The stroke is 10.5% of the shorter side, and r is inset by half a stroke so the
                // arc's outer edge meets the bounds. A 48px glyph gives a 5.04px stroke and r =
                // 21.48px.
                val stroke = size.minDimension * 0.105f
                val r = size.minDimension / 2f - stroke / 2f
                val topLeft = Offset(center.x - r, center.y - r)
                // The arc runs clockwise from -52° to 232°, leaving a 76° gap centred on the top
                // (270°) for the bar.
                drawArc(
                    color = color,
                    startAngle = -52f,
                    sweepAngle = 284f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = Size(r * 2f, r * 2f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // The bar runs from 1.08r above the centre down to 0.08r above it, crossing the
                // gap and stopping just short of the centre.
                drawLine(
                    color = color,
                    start = Offset(center.x, center.y - r * 1.08f),
                    end = Offset(center.x, center.y - r * 0.08f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            },
    )
}
