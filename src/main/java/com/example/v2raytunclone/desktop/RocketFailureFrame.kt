package com.example.v2raytunclone.desktop

/**
 * Deterministic timeline for the failed-connection animation. A non-finite
 * input is treated as a finished animation.
 */
internal class RocketFailureFrame(value: Float) {
    val progress: Float = if (value.isFinite()) value.coerceIn(0f, 1f) else 1f

    /**
     * The phases overlap. The asteroid starts at .14, before the shield finishes breaking at .28,
     * and arrives at .46, exactly when impact and the explosion begin.
     */
    val shieldBreak: Float get() = (progress / .28f).coerceIn(0f, 1f)

    val asteroidApproach: Float
        get() = ((progress - .14f) / .32f).coerceIn(0f, 1f)

    val hasImpact: Boolean get() = progress >= .46f

    val explosion: Float
        get() = if (progress >= 1f) 1f else ((progress - .46f) / .54f).coerceIn(0f, 1f)

    companion object {
        const val DurationMillis = 2_400
    }
}
