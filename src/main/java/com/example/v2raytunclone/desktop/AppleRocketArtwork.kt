/*
 * Draws an animated rocket flight as Compose DrawScope extension functions: glowing background
 * ribbons, a planet with a landing pad, the rocket with its flame, thrusters and legs, and a
 * bubble shield with a separate reflection pass. Animation comes from a RocketFlightScene (its
 * ascent, throttle, landing, turn, gear and compression fields) plus a running time value fed into
 * sine waves. Each function draws in its own fixed coordinate frame, so callers position the
 * pieces; drawRocketBody takes no position at all and is drawn around the origin.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.sin

/**
 * Draws four stacked light ribbons whose brightness grows with the scene's ascent and whose upper
 * curve bobs slowly over time.
 */
internal fun DrawScope.drawAppleLightRibbons(s: RocketFlightScene, time: Float) {
    // Vertical bob of up to ±7 units, shared by every ribbon so they move together.
    val drift = sin(time * 0.38f) * 7f
    // Brightness goes from 0.36 at ascent 0 to 0.70 at ascent 1.
    val strength = 0.36f + 0.34f * s.ascent
    repeat(4) { i ->
        val u = i * 5f
        val ribbon = Path().apply {
            moveTo(-65f, 318f + u)
            cubicTo(157f, 278f + u, 380f + u, 209f + drift, 236f + u, 149f + drift)
            cubicTo(38f - u, 70f + drift, 12f, 30f - u * .3f, 134f, 36f - u * .3f)
        }
        val tint = if (i == 0) RocketPurple else RocketCyan
        // Each ribbon is stroked five times, from wide and faint to thin and opaque. The overlap
        // reads as a soft glow around a bright core: 22 units at 3.5% alpha down to 1.3 units at
        // full strength.
        listOf(22f to 0.035f, 13f to 0.07f, 7f to 0.14f, 3.5f to 0.42f, 1.3f to 1f).forEach { (width, alpha) ->
            drawPath(
                ribbon,
                Brush.linearGradient(
                    0f to tint.copy(alpha = 0f),
                    0.24f to tint.copy(alpha = strength * .15f * alpha),
                    0.75f to tint.copy(alpha = strength * alpha),
                    1f to tint.copy(alpha = strength * .2f * alpha),
                    start = Offset(120f, 32f),
                    end = Offset(200f, 310f),
                ),
                style = Stroke(width = width, cap = StrokeCap.Round),
            )
        }
        // Only the third ribbon gets an extra hairline white stroke, fading in along its lower
        // half.
        if (i == 2) {
            drawPath(
                ribbon,
                Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = strength * .86f)),
                    start = Offset(160f, 125f),
                    end = Offset(220f, 280f),
                ),
                style = Stroke(width = .65f),
            )
        }
    }
}

/**
 * Draws a planet whose top edge sits on the surface line, with a pad and beacons at x=160. The
 * lower planet also gets a gantry, and the upper one shows a touchdown ripple while landing.
 */
fun DrawScope.drawRocketPlanet(
    surface: Float,
    upper: Boolean,
    color: Color,
    landing: Float,
    visibleTop: Float,
    visibleBottom: Float,
) {
    // Skips all drawing when rocketPlanetVisible reports the planet outside the visible band.
    if (!rocketPlanetVisible(surface, upper, visibleTop, visibleBottom)) return
    // The oval's top touches y=0 at x=160, so after the translate its crest lies exactly on the
    // surface line.
    val world = Path().apply { addOval(Rect(-160f, 0f, 480f, 380f)) }
    // The upper planet is drawn mirrored around its surface line.
    withTransform({ translate(0f, surface); if (upper) scale(1f, -1f, pivot = Offset.Zero) }) {
        rocketGlow(160f, 5f, 165f, color.copy(alpha = 0.21f))
        drawPath(world, Brush.linearGradient(0f to Color(0xFF4D8566), 0.16f to Color(0xFF143829), 0.68f to RocketInk, start = Offset.Zero, end = Offset(0f, 125f)))
        drawPath(world, color.copy(alpha = 0.06f), style = Stroke(width = 13f))
        drawPath(world, color.copy(alpha = 0.14f), style = Stroke(width = 5f))
        drawPath(world, Brush.linearGradient(listOf(color.copy(alpha = .1f), Color.White.copy(alpha = .85f), color.copy(alpha = .15f)), start = Offset(20f, 0f), end = Offset(290f, 45f)), style = Stroke(width = 1f))

        // The clip keeps the ridge fills and the inner purple glow inside the planet's outline.
        clipPath(world) {
            // The ridges start at y=17, 36 and 55. Each is filled down to the oval's bottom, so
            // the later, lower ridges darken over the earlier ones.
            repeat(3) { i ->
                val y = 17f + i * 19f
                val ridge = Path().apply {
                    moveTo(-160f, y + 14f)
                    cubicTo(80f, y - 30f + i * 9f, 213f, y + 35f - i * 12f, 480f, y + 8f)
                    lineTo(480f, 380f); lineTo(-160f, 380f); close()
                }
                drawPath(ridge, Brush.linearGradient(listOf(color.copy(alpha = .075f), RocketInk.copy(alpha = .8f)), start = Offset(120f, y), end = Offset(120f, y + 47f)))
            }
            rocketGlow(212f, 21f, 69f, RocketPurple.copy(alpha = 0.11f))
        }

        // The pad spans x 124 to 196 and is centred on the oval's crest at x=160.
        val pad = Path().apply { addRoundRect(RoundRect(124f, -2f, 196f, 5f, 3f, 3f)) }
        drawPath(pad, Brush.linearGradient(listOf(Color(0xFF577D66), RocketInk), start = Offset(124f, -2f), end = Offset(124f, 6f)))
        drawPath(pad, color.copy(alpha = .55f), style = Stroke(.6f))
        rocketLine(132f, -1.5f, 188f, -1.5f, Color.White.copy(alpha = .7f), .7f)
        // Two beacons stand 39 units either side of the pad centre, at x=121 and x=199.
        listOf(-1f, 1f).forEach { side ->
            rocketLine(160f + side * 39f, -9f, 160f + side * 39f, 7f, color.copy(alpha = .7f), 1.2f)
            rocketGlow(160f + side * 39f, -9f, 7f, color.copy(alpha = .7f))
            drawCircle(Color.White, 1.5f, Offset(160f + side * 39f, -9f))
        }

        // Only the non-mirrored planet gets the gantry. Negative y is above the surface here.
        if (!upper) {
            val gantry = Path().apply { addRoundRect(RoundRect(104f, -55f, 112f, 5f, 3f, 3f)) }
            drawPath(gantry, Brush.linearGradient(listOf(RocketCyan.copy(alpha = .2f), RocketInk), start = Offset(104f, 0f), end = Offset(112f, 0f)))
            rocketLine(105f, -51f, 105f, -5f, Color.White.copy(alpha = .26f), .7f)
            rocketLine(111f, -44f, 142f, -44f, RocketCyan.copy(alpha = .3f), 2f)
        }

        // Touchdown ripple on the destination pad during the last part of the landing.
        if (upper && landing > 0.86f) {
            // The ripple runs over the last 14% of landing. For example, landing 0.93 gives
            // ease(0.5). At full e the oval is 116 by 12 units, centred on x=160, and it fades to
            // zero alpha as it grows.
            val e = RocketShieldFrame.ease((landing - 0.86f) / 0.14f)
            drawOval(
                color.copy(alpha = (1f - e) * 0.9f),
                topLeft = Offset(160f - 58f * e, -6f - 5f * e),
                size = Size(116f * e, 12f * e),
                style = Stroke(1.4f),
            )
        }
    }
}

/**
 * Draws the rocket around the origin, with the nose at y=-34 and the engine at about y=22. The
 * flame, side thrusters, fins, legs, hull and window are drawn back to front.
 */
internal fun DrawScope.drawRocketBody(s: RocketFlightScene, time: Float, powered: Boolean, moving: Boolean) {
    // While ascent is still below 0.02, throttle is scaled by ease(time/0.65), so the flame ramps
    // up just after ignition instead of appearing at full size.
    val power = s.throttle * if (s.ascent < 0.02f) RocketShieldFrame.ease(time / 0.65f) else 1f
    if (powered && power > 0f) {
        val shake = if (moving) sin(time * 11f) * 2f + sin(time * 19f + 1f) * .8f else 0f
        // At power 1 with no motion the flame is 57 units long, so its tip reaches y=84. Shake
        // adds jitter only while moving, scaled by power.
        val length = 14f + 43f * power + shake * power
        val sway = if (moving) sin(time * 7f) * 2.6f * power else 0f
        rocketGlow(0f, 30f, 27f, RocketCyan.copy(alpha = 0.35f * power))
        drawPath(Path().apply { moveTo(-7f, 22f); cubicTo(-12f, 32f, sway - 4f, 33f + length * .65f, sway, 27f + length); cubicTo(sway + 5f, 33f + length * .6f, 11f, 32f, 7f, 22f); close() }, Brush.linearGradient(listOf(Color.White.copy(alpha = .95f), RocketCyan.copy(alpha = .9f), RocketPurple.copy(alpha = 0f)), start = Offset(0f, 22f), end = Offset(0f, 27f + length)))
        drawPath(Path().apply { moveTo(-3.5f, 23f); quadraticTo(-4f, 35f, sway * .3f, 28f + length * .58f); quadraticTo(4f, 35f, 3.5f, 23f) }, Brush.linearGradient(listOf(Color.White, RocketCyan.copy(alpha = 0f)), start = Offset(0f, 23f), end = Offset(0f, 28f + length * .58f)))
        // Ten sparks cycle along the flame, each a fixed 0.19 phase apart. sin(t·π) fades each one
        // in and out over its cycle, and each travels from y=29 to 1.4 flame lengths below.
        repeat(10) { i ->
            val t = (time * 1.7f + i * .19f) % 1f
            drawCircle(RocketCyan.copy(alpha = sin(t * PI.toFloat()) * 0.65f * power), .7f, Offset(sway * t + sin(i * 7f) * t * 9f, 29f + t * length * 1.4f))
        }
    }
    // Side thrusters fire only while powered and only while landing is between 0.04 and 0.58.
    if (powered && s.landing > 0.04f && s.landing < 0.58f) {
        // Thruster strength peaks at turn 0.5 and is zero at turn 0 and 1.
        val firing = sin(s.turn * PI.toFloat())
        listOf(-1f, 1f).forEach { side ->
            val y = if (side < 0f) -17f else 14f
            rocketLine(side * 12f, y, side * (14f + 13f * firing), y + side * 3f, RocketCyan.copy(alpha = 0.8f * firing), 1.8f)
            rocketGlow(side * 15f, y, 10f, RocketCyan.copy(alpha = 0.4f * firing))
        }
    }

    listOf(-1f, 1f).forEach { side ->
        val fin = Path().apply {
            moveTo(side * 9f, -1f); cubicTo(side * 18f, 6f, side * 22f, 13f, side * 21f, 22f); quadraticTo(side * 12f, 23f, side * 10f, 17f); close()
        }
        drawPath(fin, Brush.linearGradient(listOf(RocketCyan.copy(alpha = .52f), Color(0xFF0B291F), RocketCyan.copy(alpha = .17f)), start = Offset(side * 7f, 0f), end = Offset(side * 22f, 23f)))
        drawPath(fin, Brush.linearGradient(listOf(Color.White.copy(alpha = .75f), RocketCyan.copy(alpha = .16f)), start = Offset(-20f, -2f), end = Offset(17f, 24f)), style = Stroke(.7f))
        // Leg feet move outward and downward as gear goes from 0 to 1. At gear 1 with no
        // compression the foot reaches x ±18 at y=30, and compression raises it again.
        val extend = 23f + 7f * s.gear - s.compression
        rocketLine(side * 9f, 18f, side * (11f + 7f * s.gear), extend, RocketCyan.copy(alpha = .8f), 1.4f)
        rocketLine(side * (9f + 7f * s.gear), extend, side * (15f + 7f * s.gear), extend, Color.White.copy(alpha = .9f), 1.5f)
    }

    // The hull is symmetric about x=0: it runs from the nose at y=-34 to a rounded base near y=21
    // to 25.
    val hull = Path().apply { moveTo(0f, -34f); cubicTo(14f, -19f, 14f, 9f, 11f, 21f); quadraticTo(0f, 25f, -11f, 21f); cubicTo(-14f, 9f, -14f, -19f, 0f, -34f) }
    drawPath(hull, Brush.linearGradient(0f to Color(0xFF214F40), 0.2f to Color(0xFFB3E6C9), 0.39f to Color(0xFF549173), 0.72f to Color(0xFF112B21), 1f to RocketCyan.copy(alpha = .72f), start = Offset(-13f, -7f), end = Offset(14f, 4f)))
    drawPath(hull, Brush.linearGradient(listOf(Color.White.copy(alpha = .9f), RocketCyan.copy(alpha = .16f), RocketCyan.copy(alpha = .8f)), start = Offset(-9f, -29f), end = Offset(13f, 21f)), style = Stroke(.65f))
    // Clipped to the hull so the purple underglow and the left-side highlight stay inside the body
    // outline.
    clipPath(hull) {
        rocketGlow(12f, 15f, 27f, RocketPurple.copy(alpha = 0.34f))
        drawPath(Path().apply { moveTo(-1f, -30f); cubicTo(-8f, -20f, -10f, -2f, -9f, 9f) }, Brush.linearGradient(listOf(Color.White.copy(alpha = .85f), Color.Transparent), start = Offset(-4f, -29f), end = Offset(-8f, 13f)), style = Stroke(1.9f, cap = StrokeCap.Round))
    }

    val window = Path().apply { addRoundRect(RoundRect(-6f, -16f, 6f, 3f, 5.7f, 5.7f)) }
    drawPath(window, Brush.linearGradient(listOf(Color(0xFF03110D), Color(0xFF094531), RocketCyan.copy(alpha = .52f)), start = Offset(-4f, -15f), end = Offset(5f, 3f)))
    drawPath(window, Brush.linearGradient(listOf(RocketCyan.copy(alpha = .4f), Color.White.copy(alpha = .8f), RocketCyan.copy(alpha = .18f)), start = Offset(-5f, -16f), end = Offset(5f, 2f)), style = Stroke(.7f))
    // Two diagonal glare streaks, clipped to the window's rounded shape.
    clipPath(window) { rocketLine(-7f, -9f, 7f, -3f, Color.White.copy(alpha = .17f), 3.5f); rocketLine(-7f, -10f, 7f, -4f, Color.White.copy(alpha = .38f), .6f) }

    drawRoundRect(RocketInk.copy(alpha = .8f), Offset(-8f, 15f), Size(16f, 4f), CornerRadius(1.5f, 1.5f))
    rocketLine(-6f, 18f, 6f, 18f, RocketCyan.copy(alpha = .9f), .8f)
    drawCircle(RocketCyan, 1f, Offset(0f, 8f))
}

/**
 * Draws a translucent bubble around (x, y). Every alpha is multiplied by opacity, so opacity 0
 * makes it invisible.
 */
fun DrawScope.drawRocketShield(x: Float, y: Float, time: Float, moving: Boolean, opacity: Float) {
    // Base radius 47, breathing by ±0.7 only while moving. The oval is 6 units taller than it is
    // wide.
    val radius = 47f + if (moving) sin(time * 1.6f) * .7f else 0f
    val sphere = Path().apply { addOval(Rect(x - radius, y - radius - 3f, x + radius, y + radius + 3f)) }
    rocketGlow(x + 16f, y + 23f, 73f, RocketPurple.copy(alpha = .1f * opacity))
    drawPath(sphere, Brush.linearGradient(listOf(Color(0xFF477A5C).copy(alpha = .45f * opacity), RocketInk.copy(alpha = .72f * opacity), RocketCyan.copy(alpha = .22f * opacity)), start = Offset(x - radius, y - radius), end = Offset(x + radius, y + radius)))
    // The radial fill is transparent inside 55% of radius+5 and brightens toward the rim, which
    // reads as a glass edge.
    drawPath(sphere, Brush.radialGradient(0.55f to Color.Transparent, 0.78f to RocketCyan.copy(alpha = .025f * opacity), 1f to RocketCyan.copy(alpha = .18f * opacity), center = Offset(x - 3f, y - 4f), radius = radius + 5f))
    drawPath(sphere, RocketCyan.copy(alpha = .045f * opacity), style = Stroke(7f))
    drawPath(sphere, Brush.linearGradient(listOf(Color.White.copy(alpha = .56f * opacity), RocketCyan.copy(alpha = .1f * opacity), RocketCyan.copy(alpha = .8f * opacity)), start = Offset(x - radius, y - radius), end = Offset(x + radius, y + radius)), style = Stroke(.9f))
}

/**
 * Adds highlight streaks, a purple glow and a short bright arc inside the shield outline, scaled
 * by opacity.
 */
fun DrawScope.drawAppleShieldReflection(x: Float, y: Float, time: Float, moving: Boolean, opacity: Float) {
    // This repeats the radius and oval of drawRocketShield exactly, so the clipped reflection
    // lines up with the shield. Both must change together.
    val radius = 47f + if (moving) sin(time * 1.6f) * .7f else 0f
    val sphere = Path().apply { addOval(Rect(x - radius, y - radius - 3f, x + radius, y + radius + 3f)) }
    clipPath(sphere) {
        val drift = if (moving) sin(time * .6f) * 3f else 0f
        val sweep = Path().apply {
            moveTo(x - radius - 4f, y - 30f + drift)
            cubicTo(x - 12f, y - 42f + drift, x + 21f, y - 6f + drift, x + radius + 7f, y + 5f + drift)
        }
        // The sweep is stroked three times at widths 23, 13 and 6, for a soft banded highlight.
        listOf(23f to .025f, 13f to .035f, 6f to .055f).forEach { (width, alpha) ->
            drawPath(sweep, Color.White.copy(alpha = alpha * opacity), style = Stroke(width))
        }
        rocketGlow(x + 23f, y + 40f, 41f, RocketPurple.copy(alpha = .22f * opacity))
        // A 46° arc starting at 201°, which with y pointing down lands on the upper-left of a
        // slightly inset oval.
        val caustic = Path().apply { arcTo(Rect(x - radius + 3f, y - radius + 1f, x + radius - 3f, y + radius - 5f), 201f, 46f, true) }
        drawPath(caustic, Brush.linearGradient(listOf(Color.White.copy(alpha = .1f * opacity), Color.White.copy(alpha = .8f * opacity), Color.Transparent), start = Offset(x - radius, y - 13f), end = Offset(x - 12f, y - radius)), style = Stroke(1.4f, cap = StrokeCap.Round))
    }
}
