/*
 * A span that sets one Typeface on the text it covers, both when measuring and when drawing, so
 * layout width matches what is rendered.
 */
package eu.lanlevik.monolith

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class FaceSpan(private val face: Typeface) : MetricAffectingSpan() {
    override fun updateMeasureState(textPaint: TextPaint) { textPaint.typeface = face }
    override fun updateDrawState(tp: TextPaint) { tp.typeface = face }
}
