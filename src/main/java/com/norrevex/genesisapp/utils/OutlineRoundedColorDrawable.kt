/*
 * Draws a pill-shaped background. draw fills the optional corner colour, then the rounded shape in
 * the fill colour, then an optional outline on that same shape. The setters store a colour and
 * invalidate. setAlpha scales each colour's own alpha at draw time and does not replace it.
 */
package com.norrevex.genesisapp.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A button background: a rounded rectangle (half-height corners) filled with [color] and outlined, its corners
 * outside the rounding painted in the colour behind it.
 */
class OutlineRoundedColorDrawable(private val color: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    /**
     * While this is null, the canvas is left as it was around the rounded ends.
     */
    private var cornerColor: Int? = null
    private var outlineColor: Int? = null
    private val outlineWidth = 2f
    private var drawAlpha = 255

    fun setCornerColor(color: Int) {
        cornerColor = color
        invalidateSelf()
    }

    fun setOutlineColor(color: Int) {
        outlineColor = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // drawColor fills the whole clip; the shape drawn next covers all of it but the corners.
        cornerColor?.let { canvas.drawColor(it) }
        rect.set(bounds)
        // The inset is half the stroke width, so a 2 px outline centred on the path stays inside
        // the bounds and is not cut by 1 px at the edges.
        rect.inset(outlineWidth / 2, outlineWidth / 2)
        // A radius of half the height rounds the ends fully: 40 px bounds become 38 px after the
        // inset, which gives a radius of 19.
        val radius = rect.height() / 2
        paint.style = Paint.Style.FILL
        setPaintColor(color)
        canvas.drawRoundRect(rect, radius, radius, paint)
        outlineColor?.let {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = outlineWidth
            setPaintColor(it)
            canvas.drawRoundRect(rect, radius, radius, paint)
        }
    }

    private fun setPaintColor(color: Int) {
        paint.color = color
        // A colour with alpha 128 drawn at alpha 128 paints at 128 * 128 / 255 = 64.
        paint.alpha = Color.alpha(color) * drawAlpha / 255
    }

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
