/*
 * Draws a wedge-shaped panel with a slanted right edge. setShape stores the top and bottom widths
 * and a seam width, and rebuild turns them into a gold quad that is wider by the seam and a red
 * quad with a 165° gradient shader. Both setShape and onSizeChanged call rebuild, since each
 * supplies half of what it needs. onDraw paints the gold first and the red over it, so gold shows
 * only as a strip along the slant.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Клиновидная панель со скошенным правым краем: красный градиент поверх
 * золотого четырёхугольника того же скоса, шире на `seam`, — вдоль скоса
 * остаётся золотая полоска.
 */
class SlantPanel(c: Context, gold: Int, private val colors: IntArray) : View(c) {
    private val seamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = gold }
    private val redPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val seamPath = Path()
    private val redPath = Path()
    /**
     * LinearGradient needs colors to have as many entries as these three stops, or it throws.
     */
    private val stops = floatArrayOf(0f, 0.55f, 1f)

    private var topW = 0f
    private var bottomW = 0f
    private var seam = 0f

    fun setShape(top: Float, bottom: Float, seamW: Float) {
        // Unchanged values need neither a rebuild nor a redraw.
        if (top == topW && bottom == bottomW && seamW == seam) return
        topW = top; bottomW = bottom; seam = seamW
        rebuild()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild()
    }

    private fun rebuild() {
        val h = height.toFloat()
        // Before layout or before the first setShape there is nothing to build; whichever of the
        // two comes last builds the paths.
        if (h <= 0f || topW <= 0f) return
        quad(seamPath, topW + seam, bottomW + seam, h)
        quad(redPath, topW, bottomW, h)
        // ось градиента под 165°, через центр верхней ширины
        val rad = Math.toRadians(165.0)
        val dx = sin(rad).toFloat(); val dy = (-cos(rad)).toFloat()
        // The 0..topW by h box projected onto the gradient axis, so the gradient spans it corner
        // to corner; for h = 100 and topW = 200 that is about 96.6 + 51.8 = 148.4, and CLAMP holds
        // the end colors beyond.
        val len = h * abs(dy) + topW * abs(dx)
        val cx = topW / 2f; val cy = h / 2f
        redPaint.shader = LinearGradient(
            cx - dx * len / 2f, cy - dy * len / 2f,
            cx + dx * len / 2f, cy + dy * len / 2f,
            colors, stops, Shader.TileMode.CLAMP)
    }

    private fun quad(p: Path, top: Float, bottom: Float, h: Float) {
        p.reset()
        p.moveTo(0f, 0f)
        p.lineTo(top, 0f)
        p.lineTo(bottom, h)
        p.lineTo(0f, h)
        p.close()
    }

    override fun onDraw(canvas: Canvas) {
        if (topW <= 0f) return
        canvas.drawPath(seamPath, seamPaint) // золотой зазор...
        canvas.drawPath(redPath, redPaint)   // ...и красное поверх — золото остаётся полоской вдоль скоса
    }
}
