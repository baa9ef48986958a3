/*
 * Maps one flight fraction to animation values: the first 65% drives the ascent, the rest drives
 * the landing, and each sub-phase eases its own slice of landing through RocketShieldFrame.ease.
 */
package com.example.v2raytunclone.desktop

import kotlin.math.sin

/**
 * Pure view model for the miniature rocket flight: the ascent followed by the
 * landing. A non-finite input is treated as the start of the flight.
 */
internal class RocketFlightScene(value: Float) {
    val flight: Float = if (value.isFinite()) value.coerceIn(0f, 1f) else 0f

    /**
     * flight is already within 0..1, so ascent reaches 1 at flight .65 and stays there, e.g.
     * flight .325 gives .5.
     */
    val ascent: Float get() = (flight / .65f).coerceAtMost(1f)
    val landing: Float get() = ((flight - .65f) / .35f).coerceIn(0f, 1f)
    val turn: Float get() = RocketShieldFrame.ease((landing - .04f) / .48f)
    val touchdown: Float get() = RocketShieldFrame.ease((landing - .46f) / .40f)
    val compression: Float
        get() {
            // The bounce starts at landing .86; it is zero at both ends of t and bounded by 3,
            // since the squared sine and the cubic (1 - t) factor never exceed 1.
            val t = ((landing - .86f) / .14f).coerceIn(0f, 1f)
            val wave = sin(t * Math.PI.toFloat() * 1.6f)
            return 3 * wave * wave * (1 - t) * (1 - t) * (1 - t)
        }
    val gear: Float
        get() = if (landing == 0f) 1 - RocketShieldFrame.ease(ascent / .22f)
        else RocketShieldFrame.ease((landing - .32f) / .31f)
    val throttle: Float
        get() = if (landing == 0f) {
            1 - .86f * RocketShieldFrame.ease((ascent - .60f) / .40f)
        } else {
            RocketShieldFrame.ease((landing - .35f) / .16f) *
                (1 - RocketShieldFrame.ease((landing - .79f) / .08f)) *
                (.45f + .50f * sin(touchdown * Math.PI.toFloat()))
        }
    val homeSurfaceY: Float get() = 242f + 220f * ascent
    val destinationSurfaceY: Float
        get() = -100f + 184f * RocketShieldFrame.ease(landing / .42f)
    val starTravel: Float get() = ascent * 170f + landing * 65f
}
