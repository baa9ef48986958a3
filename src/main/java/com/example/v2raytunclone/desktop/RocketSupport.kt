package com.example.v2raytunclone.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos

/** Animation master switch for brand animations; always on. */
@Composable
fun rememberBrandAnimationsEnabled(): Boolean = true  // animations enabled

/** Reality-signature cyan, taken from [Brand.purpleLight]. */
val RealityCyan = Brand.purpleLight

/**
 * Seconds elapsed since the first frame after the effect started, wrapping
 * every [wrapNanos]. The phase is not advanced while [active] is false.
 */
@Composable
fun rememberConnectAnimationPhase(
    active: Boolean,
    wrapNanos: Long = 600_000_000_000L,
): FloatState {
    val phase = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(active, wrapNanos) {
        // When inactive the phase stops at its last value. Reactivating restarts it from 0.
        if (!active) return@LaunchedEffect
        // A negative value marks "no frame yet", so the first frame becomes the baseline and the
        // phase starts at 0.
        var start = -1L
        while (true) withFrameNanos { now ->
            if (start < 0L) start = now
            // Elapsed seconds wrapped by wrapNanos; the default 600_000_000_000 ns keeps the phase
            // within [0, 600).
            phase.floatValue = ((now - start) % wrapNanos) / 1e9f
        }
    }
    return phase
}

/** Intentionally empty on desktop. */
@Composable
fun RocketFrameRate(active: Boolean) = Unit
