package com.brirenia.letshear.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that, when asked, draws a soft glow around each visible child, inside its own
 * padding: give it padding for the shadow to show.
 */
class ShadowContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        // Rings drawn outwards, each fainter than the last
        private const val SHADOW_LAYERS = 5
    }

    private var drawShadow = false

    private val density = resources.displayMetrics.density

    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F82B00")
    }
    private val rect = RectF()

    fun setDrawShadow(draw: Boolean) {
        if (drawShadow != draw) {
            drawShadow = draw
            invalidate()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Drawn before the children, so they cover the centre and only the rim shows
        if (drawShadow) {
            val step = density
            val corner = 8 * density
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility != VISIBLE) {
                    continue
                }
                for (layer in SHADOW_LAYERS downTo 1) {
                    shadowPaint.alpha = 120 / layer
                    val spread = step * layer
                    rect.set(
                        child.left - spread, child.top - spread,
                        child.right + spread, child.bottom + spread
                    )
                    canvas.drawRoundRect(rect, corner + spread, corner + spread, shadowPaint)
                }
            }
        }
        super.dispatchDraw(canvas)
    }
}
