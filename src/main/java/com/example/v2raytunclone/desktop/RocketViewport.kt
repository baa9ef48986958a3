package com.example.v2raytunclone.desktop

import androidx.compose.ui.geometry.Rect

/**
 * Places the rocket artwork relative to the hero bounds, or to the whole
 * canvas when no usable hero bounds are given. Zero, negative and non-finite
 * canvas sizes are replaced with 1.
 */
internal class RocketViewport(
    width: Float,
    height: Float,
    hero: Rect?,
    density: Float = 1f,
) {
    private val w = width.takeIf { it.isFinite() && it > 0f } ?: 1f
    private val h = height.takeIf { it.isFinite() && it > 0f } ?: 1f
    /**
     * Hero bounds need positive width and height and finite edges; otherwise the canvas layout is
     * used.
     */
    private val frame = hero?.takeIf {
        it.right - it.left > 0f &&
            it.bottom - it.top > 0f &&
            it.left.isFinite() &&
            it.top.isFinite() &&
            it.right.isFinite() &&
            it.bottom.isFinite()
    }

    /**
     * Fits the 230x390 artwork to the canvas. For example, a 460x780 canvas gives scale 2.
     */
    val scale: Float =
        if (frame == null) minOf(w / 230f, h / 390f)
        else {
            val maximum = 2.5f * density
            val minimum = 0.5f * density
            val fromWidth = frame.width / 320f * 1.65f
            val fromHeight = frame.height / 180f
            // The result is clamped to 0.5–2.5 times density. For example, a 320x180 hero at
            // density 1 gives min(1.65, 1) = 1.
            maxOf(minimum, minOf(maximum, fromWidth, fromHeight))
        }

    /**
     * Offsets by 160 artwork units so the artwork is centred horizontally.
     */
    val left: Float = (frame?.center?.x ?: (w * 0.5f)) - 160f * scale
    val top: Float =
        if (frame == null) h * 0.45f - 150f * scale
        else frame.bottom - 72f * density - 242f * scale

    /** Canvas top and bottom expressed in unscaled artwork units. */
    val visibleTop: Float = (0f - top) / scale
    val visibleBottom: Float = (h - top) / scale
}

/** Apple hero height used by the desktop shell for the given window height. */
internal fun appleHeroHeight(height: Float): Float =
    maxOf(220f, maxOf(640f, height) - 420f)

/**
 * Uses an 180-unit margin beyond the visible edge for upper and lower planets.
 */
internal fun rocketPlanetVisible(surface: Float, upper: Boolean, top: Float, bottom: Float): Boolean =
    if (upper) surface + 180f >= top else surface - 180f <= bottom
