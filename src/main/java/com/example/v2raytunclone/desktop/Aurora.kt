/*
 * Animates a backdrop: a frame-clock loop turns elapsed time into a phase that wraps every 16
 * seconds, and a Box paints a dark vertical gradient plus three translucent radial glows whose
 * centres trace ellipses driven by that phase. Sizes and brushes are rebuilt only when the cache
 * is invalidated, such as on a size change. The phase is read only inside onDrawBehind, so each
 * frame triggers a redraw rather than recomposition.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import kotlin.math.cos
import kotlin.math.sin

private const val TwoPi = 6.2831855f
/**
 * Sixteen seconds in nanoseconds, matching the 16f divisor below so one wrap equals one full
 * orbit.
 */
private const val PhaseWrapNanos = 16_000_000_000L

/**
 * Produces an animation phase in seconds, in [0f, 16f).
 *
 * A single [withFrameNanos] loop advances the phase each frame; it wraps
 * every 16 seconds.
 */
@Composable
fun rememberAnimationPhase(): FloatState {
    val phase = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        // Negative sentinel: the first frame's timestamp becomes the origin, so the phase starts
        // at zero whatever the clock's absolute value.
        var startNanos = -1L
        while (true) {
            withFrameNanos { nanos ->
                if (startNanos < 0) startNanos = nanos
                // Example: 17.5 s after start gives 1.5 s.
                val elapsedNanos = (nanos - startNanos) % PhaseWrapNanos
                phase.floatValue = elapsedNanos / 1_000_000_000f
            }
        }
    }
    return phase
}

/**
 * Draws the aurora backdrop: a dark vertical gradient, three slowly
 * floating radial glow fields (blue / purple / ice), and content on top
 * anchored to the top start.
 *
 * The brushes are built in [drawWithCache]; the phase is read only while
 * drawing.
 */
@Composable
fun AuroraBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val phase = rememberAnimationPhase()
    Box(
        modifier = modifier
            .fillMaxSize()
            .drawWithCache {
                val w = size.width
                val h = size.height
                // Radii scale with the larger side, e.g. 1000x600 gives 640, 563.2 and 422.4.
                val baseRadius = maxOf(w, h) * 0.64f
                val driftOuter = baseRadius * 0.88f
                val driftInner = baseRadius * 0.66f

                val backgroundBrush = Brush.verticalGradient(
                    listOf(Brand.surface, Brand.ink),
                )
                // Centred at the origin so each translate below moves gradient and circle
                // together.
                val glowBlue = Brush.radialGradient(
                    listOf(Brand.blue.copy(alpha = 0.18f), Color.Transparent),
                    center = Offset.Zero,
                    radius = baseRadius,
                )
                val glowPurple = Brush.radialGradient(
                    listOf(Brand.purple.copy(alpha = 0.18f), Color.Transparent),
                    center = Offset.Zero,
                    radius = driftOuter,
                )
                val glowIce = Brush.radialGradient(
                    listOf(Brand.ice.copy(alpha = 0.075f), Color.Transparent),
                    center = Offset.Zero,
                    radius = driftInner,
                )

                onDrawBehind {
                    // Maps 0–16 s onto one turn, e.g. phase 4 gives π/2; when the phase wraps to
                    // 0, cos and sin return to their start values, so the motion stays continuous.
                    val t = (phase.floatValue / 16f) * TwoPi
                    drawRect(brush = backgroundBrush)

                    // At t = 0 the blue centre sits at (0.42w, 0.22h).
                    translate(left = w * (0.24f + 0.18f * cos(t)), top = h * (0.22f + 0.14f * sin(t))) {
                        drawCircle(glowBlue, radius = baseRadius, center = Offset.Zero)
                    }
                    // Different angle offsets keep the three glows out of step with one another.
                    translate(left = w * (0.76f + 0.16f * cos(t + 2.4f)), top = h * (0.74f + 0.12f * sin(t + 4.1f))) {
                        drawCircle(glowPurple, radius = driftOuter, center = Offset.Zero)
                    }
                    translate(left = w * (0.50f + 0.22f * cos(t + 1.2f)), top = h * (0.38f + 0.20f * sin(t + 2.0f))) {
                        drawCircle(glowIce, radius = driftInner, center = Offset.Zero)
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}
