/*
 * A FrameLayout that calls onDrawn after each draw of its children, so callers learn when content
 * actually reached the screen.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.Canvas
import android.widget.FrameLayout

open class DrawnFrame(c: Context) : FrameLayout(c) {
    var onDrawn: (() -> Unit)? = null

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        onDrawn?.invoke()
    }
}
