/*
 * Holds the shield's opacity, clamped to 0..1 with non-finite input as 0, and grows the bubble's
 * scale from .84 to 1 with it; its ease also drives RocketFlightScene.
 */
package com.example.v2raytunclone.desktop

/** Deterministic shield-bubble lifecycle. */
internal class RocketShieldFrame(value: Float) {
    val opacity: Float = if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
    val scale: Float get() = 0.84f + .16f * opacity

    companion object {
        const val EnterMillis = 900
        const val ExitMillis = 700

        /** Smootherstep easing clamped to [0, 1]; non-finite input maps to 0. */
        fun ease(value: Float): Float {
            val t = (if (value.isFinite()) value.coerceIn(0f, 1f) else 0f).toDouble()
            // Horner form of 6t^5 - 15t^4 + 10t^3; t = .5 gives .5.
            return (t * t * t * (t * (t * 6 - 15) + 10)).toFloat().coerceIn(0f, 1f)
        }
    }
}
