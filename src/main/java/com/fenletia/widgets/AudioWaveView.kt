/*
 * setHeights and setFlags each replace a whole list and redraw. The view keeps the list it is
 * given rather than a copy, and onDraw works out from the current width which bars fit.
 */
package com.fenletia.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws one bar per height, the newest at the right edge, the older ones moving left, and marks the
 * bars whose indices are flagged.
 */
open class AudioWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * Each bar is 2 dp wide on a 3 dp step, which leaves a 1 dp gap.
     */
    private val barWidth = 2 * density
    private val barStep = 3 * density
    private val barPaint = Paint().apply { color = Color.parseColor("#4FC3F7") }
    private val flagPaint = Paint().apply {
        color = Color.parseColor("#FFB300")
        strokeWidth = density
    }
    private var heights: List<Double> = emptyList()
    private var flags: List<Int> = emptyList()

    fun setHeights(heights: List<Double>) {
        this.heights = heights
        invalidate()
    }

    fun setFlags(flags: List<Int>) {
        this.flags = flags
        invalidate()
    }

    /** Clears the bars; the flags stay marked. */
    fun resetView() {
        heights = emptyList()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        // Index of the oldest visible bar: with a width of 300 px and a 3 px step, 100 bars fit,
        // so 150 heights start drawing at 50. Before layout the width is 0 and nothing is drawn.
        val first = Math.max(0, heights.size - (width / barStep).toInt())
        for (i in first until heights.size) {
            val left = width - (heights.size - i) * barStep
            // Heights run from 0 (silence) to about FULL_HEIGHT (a full-scale tone).
            val half = Math.max(density / 2, (Math.min(heights[i], FULL_HEIGHT) / FULL_HEIGHT * centerY).toFloat())
            // The half-height is capped at FULL_HEIGHT, so a bar spans at most the view's height,
            // and held to at least half a dp, so silence still shows. A height of 275 in a 100 px
            // view gives a 25 px half.
            canvas.drawRect(left, centerY - half, left + barWidth, centerY + half, barPaint)
        }
        for (flag in flags) {
            // Flags are indices into heights; a flag left of the first visible bar or past the
            // last bar is skipped.
            if (flag >= first && flag < heights.size) {
                val x = width - (heights.size - flag) * barStep + barWidth / 2
                canvas.drawLine(x, 0f, x, height.toFloat(), flagPaint)
            }
        }
    }

    companion object {
        private const val FULL_HEIGHT = 550.0
    }
}
