/*
 * Draws an animated rocket mission scene in Compose. The composable maps the connection state to a
 * mission and drives three Animatables from coroutines: flight distance, destruction progress and
 * shield level. A Canvas is redrawn from their values. All scene drawing happens in a 320 by 300
 * design space: the framed card scales it straight onto the canvas, while immersive mode places it
 * through a viewport over a full-screen starfield. drawRocketScene turns the flight value into a
 * pose through rocketPose and stacks sky, planets, shield, asteroids, beam and body; a failed
 * mission is handed to drawRocketDestruction instead. rocketNeon, rocketGlow and rocketLine supply
 * the shared glow and stroke styles.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal val RocketCyan = Color(0xFF4AFFCC)
internal val RocketPurple = Color(0xFF7AFF4A)
internal val RocketInk = Color(0xFF030807)

/**
 * Maps a flight value to the rocket's position in design units and its angle in degrees. turn
 * moves x left by up to 10 units at mid-turn and swings the angle from 0 to 180. y rises 62 units
 * with ascent and 34 more with touchdown, less compression. Example: turn 0.5 gives sin(pi/2) = 1,
 * so x is 150 and the angle is 90.
 */
internal fun rocketPose(value: Float): RocketPose {
    val scene = RocketFlightScene(value)
    val turn = sin(scene.turn * PI.toFloat())
    val x = 160f - 10f * turn * turn
    val y = 212f - 62f * scene.ascent - 34f * scene.touchdown - scene.compression
    return RocketPose(x, y, 180f * scene.turn)
}

/** Smoothstep of the value clamped to 0..1. */
private fun rocketEase(value: Float): Float {
    val t = value.coerceIn(0f, 1f)
    return t * t * (3 - 2 * t)
}

@Composable
fun RocketFlight(
    state: ConnectionVisualState,
    motion: Boolean,
    modifier: Modifier = Modifier,
    immersive: Boolean = false,
    dimmed: Boolean = false,
    heroFrame: Rect? = null,
) {
    // retrying is derived from its own previous value, so it is kept across recompositions and
    // stepped once per state change by nextRocketRetry.
    var retrying by remember { mutableStateOf(state == ConnectionVisualState.Reconnecting) }
    LaunchedEffect(state) { retrying = nextRocketRetry(retrying, state) }
    val targetState = rocketMissionFor(state, retrying)
    // Remembered once. It starts at the mission's target so a non-launch mission shows its
    // position at once, while Launching starts at base 0 so the lift-off can play.
    val distance = remember {
        Animatable(
            if (targetState == RocketMission.Launching) 0f else targetState.target,
        )
    }
    // Starts fully destroyed when first shown as Failed, so no explosion plays for a failure that
    // already existed.
    val destruction = remember { Animatable(if (targetState == RocketMission.Failed) 1f else 0f) }
    val shield = remember { Animatable(0f) }
    // Shield level frozen when a failure begins, so the shattering shield is drawn from that level
    // whatever shield does afterwards.
    var capturedShield by remember { mutableStateOf(0f) }
    // Recomposes only when the gate's boolean changes – never per frame.
    val shieldDesired by remember(targetState) {
        derivedStateOf { targetState.working && distance.value >= 0.55f }
    }
    // Restarted whenever the gate or motion flips. The new animateTo continues from the current
    // value, so a reversal mid-way has no jump. Gaps under 0.0001, or motion off, snap instead.
    LaunchedEffect(shieldDesired, motion) {
        val goal = if (shieldDesired) 1f else 0f
        if (motion && abs(shield.value - goal) >= 0.0001f) {
            shield.animateTo(
                goal,
                tween(if (shieldDesired) RocketShieldFrame.EnterMillis else RocketShieldFrame.ExitMillis) {
                    RocketShieldFrame.ease(it)
                },
            )
        } else {
            shield.snapTo(goal)
        }
    }

    // Keeps animate true during the 650 ms pad shake, when no Animatable is running yet.
    var shipIgnition by remember { mutableStateOf(false) }
    // skipFirstIntent marks the first run of the mission effect; lastTarget holds the mission from
    // the previous run.
    var skipFirstIntent by remember { mutableStateOf(true) }
    var lastTarget by remember { mutableStateOf(targetState) }
    // Runs on every mission or motion change and cancels the previous run. The bookkeeping is
    // written before any suspend point, so a cancelled run still leaves it consistent.
    LaunchedEffect(targetState, motion) {
        val consumedFirstIntent = skipFirstIntent
        val previousState = lastTarget
        skipFirstIntent = false
        lastTarget = targetState
        // Cleared up front because a run cancelled inside delay(650) never reaches the reset after
        // the delay.
        shipIgnition = false

        // A failure freezes the flight where it is and captures the shield level for the shards.
        if (targetState == RocketMission.Failed) {
            capturedShield = shield.value
            distance.stop()
            // The explosion jumps to its end on the first run, with motion off, or when the effect
            // re-runs while already Failed, as after a motion toggle.
            if (consumedFirstIntent || !motion || previousState == RocketMission.Failed) {
                destruction.snapTo(1f)
                return@LaunchedEffect
            }
            // Otherwise the explosion replays from 0 at constant speed over
            // RocketFailureFrame.DurationMillis.
            destruction.snapTo(0f)
            destruction.animateTo(1f, tween(RocketFailureFrame.DurationMillis, easing = LinearEasing))
            return@LaunchedEffect
        }

        // Any non-failed mission clears the wreck.
        destruction.snapTo(0f)
        if (previousState == RocketMission.Failed) {
            // The newly-created rocket starts a fresh launch from base.
            distance.snapTo(0f)
        }
        // Without motion the rocket jumps straight to the mission's target.
        if (!motion) {
            distance.snapTo(targetState.target)
            return@LaunchedEffect
        }
        // Already within 0.001 of the target, so nothing animates; a motion-only change therefore
        // does not restart the tween.
        if (abs(distance.value - targetState.target) <= 0.001f) return@LaunchedEffect
        // A launch from base (distance under 0.01) shakes on the pad for 650 ms first.
        if (targetState == RocketMission.Launching && distance.value < 0.01f) {
            shipIgnition = true
            delay(650)
            shipIgnition = false
        }
        // A forward move that starts at 0.65 or beyond runs linearly instead of through the ease
        // curve. For example, a move from 0.7 toward a larger target is linear, while one from 0.3
        // eases.
        val progressOverrides = distance.value >= 0.65f && targetState.target > distance.value
        // Tween lengths in milliseconds for each mission; Landed is the longest at 4200.
        val duration = when (targetState) {
            RocketMission.Launching -> 2_600
            RocketMission.Landed -> 4_200
            else -> 2_400
        }
        distance.animateTo(
            targetState.target,
            tween(duration) {
                if (progressOverrides) it else RocketShieldFrame.ease(it)
            },
        )
    }

    // Gates the frame clock and the time phase. With motion on, the scene ticks while a mission is
    // working or any animation or the pad shake is running; otherwise it is drawn at time 0.
    val animate =
        motion &&
            (
                targetState.working ||
                    distance.isRunning ||
                    destruction.isRunning ||
                    shield.isRunning ||
                    shipIgnition
                )
    RocketFrameRate(animate)
    // phase supplies the time value for wobble, sparks and meteors; it is read only while animate
    // holds.
    val phase = rememberConnectAnimationPhase(animate, Long.MAX_VALUE)
    // Reading scrim, drawn over the immersive scene.
    val readScrim by animateFloatAsState(
        targetValue = if (dimmed) 0.32f else 0f,
        animationSpec = tween(if (motion) 350 else 0),
        label = "rocketReadingScrim",
    )
    // clearAndSetSemantics with an empty block removes this box's descendants, including the
    // caption, from the accessibility tree.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clearAndSetSemantics {},
        contentAlignment = Alignment.BottomCenter,
    ) {
        Canvas(
            modifier = if (immersive) {
                Modifier.fillMaxSize()
            } else {
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(28.dp))
            },
        ) {
            // A zero-sized canvas draws nothing.
            if (size.width <= 0f || size.height <= 0f) return@Canvas
            val frame = RocketViewport(size.width, size.height, heroFrame, density)
            // The immersive starfield is drawn in canvas pixels across the whole canvas, before
            // the scene transform.
            if (immersive) {
                drawRocketSpaceBackdrop(
                    scene = RocketFlightScene(distance.value),
                    travelingBackward = motion && targetState.working,
                    animate = animate,
                )
            }
            // Maps the 320 by 300 design space onto the canvas. Immersive mode uses the viewport's
            // offset and one uniform scale, while the framed card stretches x and y separately; a
            // 640 by 450 canvas, for example, scales by 2 and 1.5.
            withTransform({
                if (immersive) {
                    translate(frame.left, frame.top)
                    scale(frame.scale, frame.scale, Offset.Zero)
                } else {
                    scale(size.width / 320f, size.height / 300f, Offset.Zero)
                }
            }) {
                // engine also burns while a Landed move is still running. failureShieldLevel uses
                // the live shield until destruction leaves 0, then the captured level. Visible
                // rows come from the viewport in immersive mode and are the full 0..300 otherwise.
                drawRocketScene(
                    flight = distance.value,
                    time = if (animate) phase.floatValue else 0f,
                    shieldLevel = shield.value,
                    engine = motion &&
                        (targetState.working || targetState == RocketMission.Landed && distance.isRunning),
                    failed = targetState == RocketMission.Failed,
                    moving = animate,
                    failureProgress = destruction.value,
                    failureShieldLevel =
                        if (destruction.value == 0f) shield.value else capturedShield,
                    drawSpace = !immersive,
                    visibleTop = if (immersive) frame.visibleTop else 0f,
                    visibleBottom = if (immersive) frame.visibleBottom else 300f,
                )
            }
            // Drawn after the transform, so the scrim covers the whole canvas in pixels.
            if (immersive && readScrim > 0f) {
                drawRect(Brand.ink.copy(alpha = readScrim))
            }
        }
        // The caption pill appears only in the framed card; its colour is success for Landed,
        // orange for Failed and soft white otherwise.
        if (!immersive) {
            Text(
                text = targetState.caption,
                modifier = Modifier
                    .padding(bottom = 12.dp)
                    .background(Color(0xE6060A17), RoundedCornerShape(50))
                    .border(0.7.dp, Color.Cyan.copy(alpha = 0.3f), RoundedCornerShape(50))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = when (targetState) {
                    RocketMission.Landed -> Brand.success
                    RocketMission.Failed -> Color(0xFFFFB571)
                    else -> Color.White.copy(alpha = 0.85f)
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Strokes one path three times: a halo 9 px wider at 8% of the colour's alpha, one 4 px wider at
 * 18%, then the crisp line with round caps and joins. The alphas multiply, so a half-transparent
 * colour gives a 4% outer halo.
 */
internal fun DrawScope.rocketNeon(path: Path, color: Color, width: Float) {
    drawPath(path, color.copy(alpha = color.alpha * 0.08f), style = Stroke(width + 9))
    drawPath(path, color.copy(alpha = color.alpha * 0.18f), style = Stroke(width + 4))
    drawPath(path, color, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * A radial gradient from the colour at the centre to transparent at radius r fills a circle of
 * that same radius, so the glow fades to nothing at its edge.
 */
internal fun DrawScope.rocketGlow(x: Float, y: Float, r: Float, color: Color) {
    drawCircle(
        brush = Brush.radialGradient(listOf(color, color.copy(alpha = 0f)), Offset(x, y), r),
        radius = r,
        center = Offset(x, y),
    )
}

internal fun DrawScope.rocketLine(
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    color: Color,
    width: Float,
) {
    drawLine(color, Offset(x1, y1), Offset(x2, y2), width, StrokeCap.Round)
}

/**
 * Draws the immersive backdrop in canvas pixels, with two corner glows sized from the shorter
 * side.
 */
private fun DrawScope.drawRocketSpaceBackdrop(
    scene: RocketFlightScene,
    travelingBackward: Boolean,
    animate: Boolean,
) {
    val background = Brush.linearGradient(
        listOf(Color(0xFF061610), RocketInk, Color.Black),
        start = Offset.Zero,
        end = Offset(size.width * 0.7f, size.height),
    )
    drawRect(background)
    val sky = min(size.width, size.height)
    rocketGlow(size.width * 0.10f, size.height * 0.18f, sky * 0.85f, RocketCyan.copy(alpha = 0.10f))
    rocketGlow(size.width * 0.95f, size.height * 0.65f, sky * 0.75f, RocketPurple.copy(alpha = 0.10f))
    // One design unit in pixels, so star sizes and trails match the scene's scale.
    val unit = minOf(size.width, size.height) / 320f
    // 76 stars are placed by modular arithmetic, so their positions are the same every frame.
    // Index 0 sits at 13/997 of the width and 23/991 of the height, then moves down by starTravel
    // times unit and wraps at the bottom.
    repeat(76) { index ->
        val sx = (index * 73 + 13) % 997 / 997f * size.width
        val y = ((index * 127 + 23) % 991) / 991f * size.height + scene.starTravel * unit
        val sy = y % size.height
        // Every ninth star (nine of the 76) is bright and gets a glow; every third is cyan.
        val major = index % 9 == 0
        val color = if (index % 3 == 0) RocketCyan else Color.White
        drawCircle(
            color.copy(alpha = if (major) 0.8f else 0.35f),
            radius = unit * if (major) 1.1f else 0.55f,
            center = Offset(sx, sy),
        )
        if (major) rocketGlow(sx, sy, 5f * unit, RocketCyan.copy(alpha = 0.22f))
        // Trails appear only while animating a working mission, between ascent 0.08 and flight
        // 0.65. Their length, 18·unit·sin(ascent·pi), peaks at ascent 0.5 and they are drawn above
        // the star.
        if (animate && travelingBackward && scene.ascent > 0.08f && scene.flight < 0.65f) {
            val trail = 18f * unit * sin(scene.ascent * PI.toFloat())
            rocketLine(sx, sy - trail, sx, sy, RocketCyan.copy(alpha = 0.24f), 0.6f * unit)
        }
    }
}

/**
 * Draws the scene in design units from back to front: optional sky, ribbons, planets and drifting
 * glows. It then draws either the destruction sequence, or the shield, asteroids, beam, body,
 * reflection and landed mark. Later layers paint over earlier ones.
 */
internal fun DrawScope.drawRocketScene(
    flight: Float,
    time: Float,
    shieldLevel: Float,
    engine: Boolean,
    failed: Boolean,
    moving: Boolean,
    failureProgress: Float = 1f,
    failureShieldLevel: Float = 1f,
    drawSpace: Boolean = true,
    visibleTop: Float = 0f,
    visibleBottom: Float = 300f,
) {
    val s = RocketFlightScene(flight)
    val base = rocketPose(flight)
    // hover brings in the idle wobble as ascent goes from 0.82 to 1 and removes it as landing goes
    // from 0 to 0.25. It stays 0 when the scene is not moving or the mission failed.
    val hover = if (!moving || failed) {
        0f
    } else {
        RocketShieldFrame.ease((s.ascent - 0.82f) / 0.18f) * (1f - RocketShieldFrame.ease(s.landing / 0.25f))
    }
    // At full hover the wobble keeps x within 2.6 units, y within 2.25 units (1.5 times a sum
    // bounded by 1.5) and the angle within 2.2 degrees.
    val pose = RocketPose(
        base.x + sin(time * 1.15f) * 2.6f * hover,
        base.y + (sin(time * 1.8f) + sin(time * 0.7f) * 0.5f) * 1.5f * hover,
        base.angle + sin(time * 1.4f) * 2.2f * hover,
    )
    // The framed card draws its own sky in design units; immersive mode uses the backdrop instead.
    if (drawSpace) {
        drawRect(
            Brush.linearGradient(
                listOf(Color(0xFF13241C), RocketInk, Color.Black),
                start = Offset.Zero,
                end = Offset(320f, 300f),
            ),
            size = Size(320f, 300f),
        )
        rocketGlow(78f, 90f, 135f, RocketPurple.copy(alpha = 0.18f))
        rocketGlow(253f, 190f, 130f, RocketCyan.copy(alpha = 0.10f))
        // 52 stars with x in 5..314 and y wrapped into 5..294 after starTravel is added. For
        // example, i = 1 gives x 91 and, at zero travel, y 75.
        repeat(52) { i ->
            val sx = ((i * 73 + 13) % 310 + 5).toFloat()
            val sy = ((i * 47 + 23 + s.starTravel) % 290f + 5f)
            val large = i % 9 == 0
            val starColor = if (i % 3 == 0) RocketCyan else Color.White
            drawCircle(
                starColor.copy(alpha = if (large) 0.85f else 0.32f),
                radius = if (large) 1.1f else 0.55f,
                center = Offset(sx, sy),
            )
            // Large stars (every ninth) get a glow and a 6-unit cross.
            if (large) {
                rocketGlow(sx, sy, 5f, RocketCyan.copy(alpha = 0.25f))
                rocketLine(sx - 3f, sy, sx + 3f, sy, Color.White.copy(alpha = 0.3f), 0.5f)
                rocketLine(sx, sy - 3f, sx, sy + 3f, Color.White.copy(alpha = 0.3f), 0.5f)
            }
            // Trails here also need the engine to be on.
            if (moving && engine && s.ascent > 0.08f && flight < 0.65f) {
                val trail = 16f * sin(s.ascent * PI.toFloat())
                rocketLine(sx, sy - trail, sx, sy, RocketCyan.copy(alpha = 0.22f), 0.6f)
            }
        }
    }

    drawAppleLightRibbons(s, time)

    // The home planet is always drawn in the card, but in immersive mode only until ascent reaches
    // 1.
    if (drawSpace || s.ascent < 1f) {
        drawRocketPlanet(s.homeSurfaceY, false, RocketCyan, 0f, visibleTop, visibleBottom)
    }
    if (s.landing > 0f) {
        drawRocketPlanet(s.destinationSurfaceY, true, RocketCyan, s.landing, visibleTop, visibleBottom)
    }

    // Eight glows slide 240 units down and fade out as ascent goes to 1. Their x spreads from -30
    // to beyond the right edge; for example, i = 1 gives 67.
    if (s.ascent < 1f) {
        repeat(8) { i ->
            val x = (i * 97 % 380 - 30).toFloat()
            val y = 76f + i % 4 * 32f + s.ascent * 240f
            rocketGlow(x, y, 63f, (if (i % 2 == 0) RocketPurple else RocketCyan).copy(alpha = (1f - s.ascent) * 0.13f))
        }
    }

    // A failed mission draws the wreck and stops here, so the shield, beam and normal body are
    // never drawn over it.
    if (failed) {
        drawRocketDestruction(
            pose = pose,
            distance = flight,
            progress = failureProgress,
            time = time,
            shieldProgress = failureShieldLevel,
        )
        return
    }

    // The shield and asteroids scale around the pose. Asteroids use the shield opacity squared, so
    // at opacity 0.5 they draw at 0.25.
    val shield = RocketShieldFrame(shieldLevel)
    if (shield.opacity > 0f) {
        withTransform({ scale(shield.scale, shield.scale, Offset(pose.x, pose.y)) }) {
            drawRocketShield(pose.x, pose.y, time, moving, shield.opacity)
        }
        drawRocketAsteroids(pose.x, pose.y, time, moving, shield.opacity * shield.opacity)
    }

    // The landing beam pulses once: landing 0.55..1 maps to 0..pi, so landing 0.775 gives a beam
    // of 1. Two lines run from the rocket to the pad edges at x 127 and 193.
    if (s.landing > 0.55f && s.landing < 1f) {
        val beam = sin(((s.landing - 0.55f) / 0.45f) * PI.toFloat())
        rocketLine(pose.x - 13f, pose.y - 22f, 160f - 33f, s.destinationSurfaceY + 2f, RocketCyan.copy(alpha = 0.22f * beam), 0.6f)
        rocketLine(pose.x + 13f, pose.y - 22f, 160f + 33f, s.destinationSurfaceY + 2f, RocketCyan.copy(alpha = 0.22f * beam), 0.6f)
        rocketGlow(160f, s.destinationSurfaceY + 3f, 35f, RocketCyan.copy(alpha = 0.4f * beam))
        // Twelve motes from x 116 to 204 bob with time and sink 30·(landing − 0.55) units.
        repeat(12) { j ->
            drawCircle(
                RocketCyan.copy(alpha = 0.6f * beam),
                0.7f,
                Offset(
                    160f - 44f + j * 8f,
                    s.destinationSurfaceY + 5f + sin(j * 2f + time) * 3f + (s.landing - 0.55f) * 30f,
                ),
            )
        }
    }

    // On the pad with the engine on, the body shakes sideways by up to 0.42 units, ramped in by
    // ease(time/0.65).
    val igniting = if (moving && flight < 0.05f && engine) {
        sin(time * 38f) * 0.42f * RocketShieldFrame.ease(time / 0.65f)
    } else {
        0f
    }
    // Before landing begins, the body is clipped to rows above the home surface; once it begins,
    // to rows below the destination surface. Either way the body is cut off at that surface line.
    val clipTop = if (s.landing > 0f) s.destinationSurfaceY + 1f else visibleTop
    val clipBottom = if (s.landing > 0f) visibleBottom else s.homeSurfaceY + 1f
    withTransform({ clipRect(-160f, clipTop, 480f, clipBottom, ClipOp.Intersect) }) {
        translate(pose.x + igniting, pose.y) {
            rotate(pose.angle, Offset.Zero) {
                drawRocketBody(s, time, engine, moving)
            }
        }
    }
    // The reflection is drawn after the body so it lies on top.
    if (shield.opacity > 0f) {
        withTransform({ scale(shield.scale, shield.scale, Offset(pose.x, pose.y)) }) {
            drawAppleShieldReflection(pose.x, pose.y, time, moving, shield.opacity)
        }
    }
    // After landing, a glow and a small two-segment neon tick are drawn at x 224..239.
    if (s.landing >= 1f) {
        rocketGlow(160f, 89f, 35f, RocketCyan.copy(alpha = 0.18f))
        Path().apply {
            moveTo(128f + 96f, 130f)
            lineTo(133f + 96f, 135f)
            lineTo(143f + 96f, 123f)
        }.also { rocketNeon(it, RocketCyan, 1.7f) }
    }
}

/**
 * Draws one burning meteor in its own frame. The origin is the rock's centre, and the tail runs
 * along +x after the rotation (angle is converted from radians to degrees). opacity multiplies
 * every alpha.
 */
private fun DrawScope.drawMeteor(
    x: Float,
    y: Float,
    angle: Float,
    radius: Float,
    seed: Int,
    time: Float,
    opacity: Float = 1f,
) {
    translate(x, y) {
        rotate(angle * 180f / PI.toFloat(), Offset.Zero) {
            val tail = radius * 6f
            // A teardrop flame reaches from just behind the rock to 6 radii out.
            val flame = Path().apply {
                moveTo(-radius * 0.5f, -radius * 0.8f)
                quadraticTo(tail * 0.35f, -radius * 1.5f, tail, 0f)
                quadraticTo(tail * 0.35f, radius * 1.5f, -radius * 0.5f, radius * 0.8f)
                close()
            }
            drawPath(
                flame,
                Brush.linearGradient(
                    listOf(Color(0xFFFF9900).copy(alpha = 0.8f * opacity), Color(0xFFFF2466).copy(alpha = 0.4f * opacity), Color.Transparent),
                    Offset(-radius, 0f),
                    Offset(tail, 0f),
                ),
            )
            rocketGlow(0f, 0f, radius * 2.7f, Color(0xFFFF9900).copy(alpha = 0.4f * opacity))
            // Seven sparks slide out along the tail as p cycles 0..1 with time, staggered by 0.16.
            // seed shifts their side offset, and each fades as p nears 1.
            repeat(7) { t ->
                val p = (time * 1.3f + t * 0.16f) % 1f
                val sx = radius + p * tail
                val sy = sin((t * 7 + seed).toFloat()) * radius * (0.7f + p)
                rocketLine(sx, sy, sx + 3f + p * 7f, sy, Color(0xFFFF9900).copy(alpha = 0.65f * (1f - p) * opacity), 0.7f)
            }
            // A nine-sided rock whose vertices 0, 3 and 6 are pulled in to 0.78 of the radius.
            val rock = Path().apply {
                repeat(9) { i ->
                    val c = i * PI.toFloat() * 2f / 9f
                    val r = radius * if (i % 3 == 0) 0.78f else 1f
                    if (i == 0) moveTo(cos(c) * r, sin(c) * r) else lineTo(cos(c) * r, sin(c) * r)
                }
                close()
            }
            drawPath(
                rock,
                Brush.linearGradient(
                    listOf(Color(0xFF873B30).copy(alpha = opacity), Color(0xFF1F142B).copy(alpha = opacity)),
                    Offset(-radius, -radius),
                    Offset(radius, radius),
                ),
            )
            rocketNeon(rock, Color(0xFFFF9900).copy(alpha = 0.9f * opacity), 0.7f)
            // A crack of two strokes branching from (−0.1r, 0).
            val crack = Path().apply {
                moveTo(-radius * 0.7f, -radius * 0.4f)
                lineTo(-radius * 0.1f, 0f)
                lineTo(radius * 0.3f, -radius * 0.5f)
                moveTo(-radius * 0.1f, 0f)
                lineTo(radius * 0.2f, radius * 0.7f)
            }
            rocketNeon(crack, Color(0xFFFFAB4D).copy(alpha = opacity), 0.65f)
            drawCircle(RocketInk.copy(alpha = 0.7f * opacity), radius * 0.18f, Offset(radius * 0.4f, radius * 0.2f))
        }
    }
}

/**
 * Three meteors fall toward the rocket on spokes at −155, −83 and −11 degrees. drawMeteor rotates
 * by the same angle, so the tails point outward. p cycles every 3.2 time units, offset by thirds,
 * and is fixed at 0.35 when not animating.
 */
private fun DrawScope.drawRocketAsteroids(x: Float, y: Float, time: Float, animate: Boolean, opacity: Float) {
    repeat(3) { i ->
        val p = if (animate) ((time / 3.2f) + i / 3f) % 1f else 0.35f
        val angle = (-155 + i * 72) * PI.toFloat() / 180f
        // Distance shrinks from 172 to 49 over p 0..0.76; for example, p 0.38 gives 110.5.
        val distance = 172f - min(p / 0.76f, 1f) * 123f
        val ax = x + cos(angle) * distance
        val ay = y + sin(angle) * distance
        if (p < 0.76f) {
            drawMeteor(ax, ay, angle, 7f + i, i, time, opacity)
        } else {
            val d = (p - 0.76f) / 0.24f
            val fade = (1f - d) * opacity
            rocketGlow(ax, ay, 22f + d * 17f, RocketCyan.copy(alpha = fade * 0.6f))
            rocketNeon(Path().apply { addOval(Rect(ax - 4f - d * 16f, ay - 4f - d * 16f, ax + 4f + d * 16f, ay + 4f + d * 16f)) }, RocketCyan.copy(alpha = fade), 1f)
            // Seven sparks fan out ±0.9 radians around the spoke, their distance growing with d.
            repeat(7) { n ->
                val c = angle + (n - 3) * 0.3f
                val r = d * (20f + n % 3 * 8f)
                rocketLine(ax + cos(c) * r, ay + sin(c) * r, ax + cos(c) * (r + 4f), ay + sin(c) * (r + 4f), (if (n % 2 == 0) Color(0xFFFF9900) else RocketCyan).copy(alpha = fade), 1.2f)
            }
        }
    }
}

/**
 * Plays the failure over progress 0..1 through RocketFailureFrame. The shield shards fly apart,
 * then a meteor closes in on the intact rocket. After impact, a fireball and debris replace the
 * rocket.
 */
private fun DrawScope.drawRocketDestruction(
    pose: RocketPose,
    distance: Float,
    progress: Float,
    time: Float,
    shieldProgress: Float,
) {
    val failure = RocketFailureFrame(progress)
    val shieldBreak = failure.shieldBreak
    val shield = RocketShieldFrame(shieldProgress)
    // Ten arcs at 36-degree steps move 24 units outward, narrow from 30 to 12 degrees and fade as
    // shieldBreak reaches 1. Their radius and alpha follow the shield level given for the failure.
    if (shieldBreak < 1f) {
        repeat(10) { i ->
            val c = i * PI.toFloat() / 5f
            val dx = pose.x + cos(c) * shieldBreak * 24f
            val dy = pose.y + sin(c) * shieldBreak * 24f
            val radius = 48f * shield.scale
            val shard = Path().apply {
                arcTo(Rect(dx - radius, dy - radius, dx + radius, dy + radius), i * 36f + shieldBreak * 9f, 30f - shieldBreak * 18f, true)
            }
            rocketNeon(shard, RocketCyan.copy(alpha = (1f - shieldBreak) * shield.opacity), 1.5f)
        }
    }

    // Before impact the rocket is drawn still, with time 0 and the engine off. The meteor slides
    // in from 124 units right and 58 up; its heading of −0.438 rad equals atan(−58/124), so the
    // tail trails back along that path.
    if (!failure.hasImpact) {
        withTransform({ translate(pose.x, pose.y); rotate(pose.angle, Offset.Zero) }) {
            drawRocketBody(RocketFlightScene(distance), 0f, false, false)
        }
        val approach = 1f - failure.asteroidApproach
        drawMeteor(
            pose.x + 124f * approach,
            pose.y - 58f * approach,
            -0.438f,
            12f,
            4,
            time,
        )
        return
    }

    // A smoke glow rises 10 units and grows stronger as the explosion advances.
    val p = failure.explosion
    rocketGlow(pose.x, pose.y - p * 10f, 35f + p * 24f, Color.Gray.copy(alpha = p * 0.17f))
    // Until p reaches 1, the fireball is drawn: a ring growing from 8 to 98 units, nine blobs
    // spreading 30 units whose size peaks at p 0.5, and a hot core shrinking from 14 to 4.
    if (p < 1f) {
        rocketGlow(pose.x, pose.y, 30f + p * 70f, Color(0xFFFF9900).copy(alpha = (1f - p) * 0.85f))
        val r = 8f + p * 90f
        rocketNeon(Path().apply { addOval(Rect(pose.x - r, pose.y - r, pose.x + r, pose.y + r)) }, Color(0xFFFF9900).copy(alpha = 1f - p), 1.4f)
        repeat(9) { i ->
            val c = i * PI.toFloat() * 2f / 9f
            rocketGlow(pose.x + cos(c) * p * 30f, pose.y + sin(c) * p * 30f, 8f + sin(p * PI.toFloat()) * 17f, Color(0xFFFF9900).copy(alpha = 1f - p))
        }
        drawCircle(Color(0xFFFFE699).copy(alpha = 1f - p), 4f + (1f - p) * 10f, Offset(pose.x, pose.y))
    }
    // Sixteen debris sticks fly 51 or 72 units out on alternate spokes, drop p²·20 units and spin
    // with p. They keep 30% alpha at p 1, so they remain in the final frame.
    repeat(16) { i ->
        val a = i * PI.toFloat() / 8f + 0.24f
        val d = 9f + p * if (i % 2 == 0) 72f else 51f
        val sx = pose.x + cos(a) * d
        val sy = pose.y + sin(a) * d + p * p * 20f
        val color = when (i % 3) { 0 -> RocketCyan; 1 -> RocketPurple; else -> Color(0xFFFF9900) }
        rocketLine(sx, sy, sx + cos(a + p * 3f) * 5f, sy + sin(a + p * 3f) * 5f, color.copy(alpha = 0.95f - p * 0.65f), 2f)
        if (p < 1f) rocketGlow(sx, sy, 6f, color.copy(alpha = (1f - p) * 0.6f))
    }
}
