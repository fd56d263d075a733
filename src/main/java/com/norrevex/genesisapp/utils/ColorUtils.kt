/*
 * Converts colours between RGB channels and HSL in both directions with the usual hexagon
 * formulas; the two functions share no state, and a colour sent through both comes back within
 * rounding.
 */
package com.norrevex.genesisapp.utils

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** A colour as hue (0..360 degrees), saturation and lightness (0..100 percent). */
data class Hsl(val hue: Float, val saturation: Float, val lightness: Float)

/**
 * Channels in 0..255; [hslToRgb] rounds and clamps each one into that range.
 */
data class Rgb(val red: Int, val green: Int, val blue: Int)

/** Channels 0..255 to [Hsl]. */
fun rgbToHsl(red: Int, green: Int, blue: Int): Hsl {
    val r = red / 255f
    val g = green / 255f
    val b = blue / 255f
    val maxChannel = max(r, max(g, b))
    val minChannel = min(r, min(g, b))
    val chroma = maxChannel - minChannel
    val lightness = (maxChannel + minChannel) / 2
    /**
     * A grey has no hue, and zero chroma would divide by zero below, so 128,128,128 gives Hsl(0,
     * 0, about 50.2).
     */
    if (chroma == 0f) return Hsl(0f, 0f, lightness * 100)

    val saturation = chroma / (1 - abs(2 * lightness - 1))
    /**
     * The largest channel picks the sector, and red wins ties; magenta 255,0,255 gives (0 - 1) / 1
     * = -1, mod 6 is 5, times 60 is 300.
     */
    val hue = when (maxChannel) {
        r -> ((g - b) / chroma).mod(6f)
        g -> (b - r) / chroma + 2
        else -> (r - g) / chroma + 4
    } * 60
    return Hsl(hue, saturation * 100, lightness * 100)
}

/** [Hsl] values to channels 0..255; saturation and lightness are kept within 0..100. */
fun hslToRgb(hue: Float, saturation: Float, lightness: Float): Rgb {
    val s = saturation.coerceIn(0f, 100f) / 100
    val l = lightness.coerceIn(0f, 100f) / 100
    val chroma = (1 - abs(2 * l - 1)) * s
    // Sector is 0 up to just under 6, and its whole part picks the channel order; hue 360 wraps to
    // 0 through mod.
    val sector = hue.mod(360f) / 60
    val second = chroma * (1 - abs(sector.mod(2f) - 1))
    val (r, g, b) = when (sector.toInt()) {
        0 -> Triple(chroma, second, 0f)
        1 -> Triple(second, chroma, 0f)
        2 -> Triple(0f, chroma, second)
        3 -> Triple(0f, second, chroma)
        4 -> Triple(second, 0f, chroma)
        else -> Triple(chroma, 0f, second)
    }
    // m lifts every channel to the lightness: with l 0.5 and s 1, chroma is 1 and m is 0, so hue 0
    // gives 255,0,0.
    val m = l - chroma / 2
    fun channel(value: Float) = ((value + m) * 255).roundToInt().coerceIn(0, 255)
    return Rgb(channel(r), channel(g), channel(b))
}
