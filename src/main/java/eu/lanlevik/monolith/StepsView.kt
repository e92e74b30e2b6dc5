/*
 * Renders a step row from state cached by set. set copies the steps into fixed arrays, scales the
 * paints, precomputes the text baselines and the check path, then invalidates; onDraw reads only
 * that cached state, so nothing shows until set has run. Each step owns a column 186·scale wide
 * with its dot at the column centre, and the shared paints are recoloured just before each use.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View

/**
 * Up to three steps drawn as dots on a rail, with the gold part of the rail running up to the
 * current step. Each dot carries its number (or a check when done) and a caption below.
 */
internal class StepsView(c: Context, cond: Typeface, body: Typeface) : View(c) {

    // At most 3 steps are shown.
    private val stepW = 186f
    /**
     * Scale factor applied to every size; it stays 1 until set is called.
     */
    private var s = 1f
    private var count = 0
    private var before = false
    private var after = false
    /**
     * Parallel per-step arrays; only indices below count are read, so slots left from an earlier,
     * longer list are ignored.
     */
    private val marks = arrayOfNulls<StepMark>(HeadScreen.STEP_WINDOW)
    private val numbers = arrayOfNulls<String>(HeadScreen.STEP_WINDOW)
    private val mains = arrayOfNulls<String>(HeadScreen.STEP_WINDOW)
    private val seconds = arrayOfNulls<String>(HeadScreen.STEP_WINDOW)
    private var numBaseline = 0f
    private var mainBaseline = 0f
    private var secondBaseline = 0f

    private val cGold = c.getColor(R.color.head_gold)
    private val cRail = c.getColor(R.color.head_rail)
    private val cRedHi = c.getColor(R.color.head_red_hi)
    private val cInk = c.getColor(R.color.head_ink)
    private val cLater = c.getColor(R.color.head_later)
    private val cMuted = c.getColor(R.color.head_muted)
    private val cSecond = c.getColor(R.color.head_second)
    private val cWhite = c.getColor(R.color.white)

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c.getColor(R.color.head_halo) }
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = cInk
    }
    private val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = cond; textAlign = Paint.Align.CENTER }
    private val mainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = cond; textAlign = Paint.Align.CENTER }
    private val secondPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = body; textAlign = Paint.Align.CENTER }

    private val fm = Paint.FontMetrics()
    private val check = Path()

    fun set(
        steps: List<HeadStep>,
        before: Boolean,
        after: Boolean,
        scale: Float,
        route: List<HeadStop>,
    ) {
        s = scale
        count = minOf(HeadScreen.STEP_WINDOW, steps.size)
        this.before = before
        this.after = after

        numPaint.textSize = 36f * s
        mainPaint.textSize = 28f * s
        secondPaint.textSize = 28f * s
        ring.strokeWidth = 4f * s
        checkPaint.strokeWidth = 6f * s

        val cy = 33f * s
        numPaint.getFontMetrics(fm)
        // Centres the digits vertically on the dot: with ascent −30 and descent 8 at scale 1, the
        // baseline is 33 + 11 = 44.
        numBaseline = cy - (fm.ascent + fm.descent) / 2f
        mainPaint.getFontMetrics(fm)
        // The dot spans 0 to 2·cy, so subtracting the negative ascent puts the title's top
        // 12·scale below the dot's bottom.
        mainBaseline = cy * 2f + 12f * s - fm.ascent
        val mainDescent = fm.descent
        secondPaint.getFontMetrics(fm)
        // The second line's top sits 4·scale below the title's descent.
        secondBaseline = mainBaseline + mainDescent + 4f * s - fm.ascent

        // Captions are fitted against the titles of the whole route.
        val colW = (stepW - 8f) * s
        val mainTitles = route.map { it.title.main }
        val secondTitles = route.mapNotNull { it.title.second }
        for (i in 0 until count) {
            val st = steps[i]
            marks[i] = st.mark
            numbers[i] = st.number.toString()
            // Each caption is fitted to 178 at scale 1, 8·scale narrower than the drawn column,
            // and is measured with the same paint that draws it.
            mains[i] = TextFit.caption(st.title.main, mainTitles, colW) { mainPaint.measureText(it) }
            // A step with no second title stores null, and onDraw skips that line.
            seconds[i] = st.title.second?.let {
                TextFit.caption(it, secondTitles, colW) { text -> secondPaint.measureText(text) }
            }
        }

        // The check is built around the origin and is moved to each dot's centre at draw time.
        check.reset()
        check.moveTo(-12f * s, 1f * s)
        check.lineTo(-4f * s, 9f * s)
        check.lineTo(13f * s, -9f * s)

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (count == 0) return
        val cy = 33f * s
        val colW = stepW * s
        // Dot centres fall at colW/2 + i·colW, e.g. 93, 279 and 465 at scale 1.
        val first = colW / 2f
        val lastCx = first + (count - 1) * colW
        val rail = 3f * s

        // The rail starts at the left edge when there are earlier steps, otherwise at the first dot,
        // and ends at the right edge when there are later steps, otherwise at the last dot.
        val railStart = if (before) 0f else first
        val railEnd = if (after) width.toFloat() else lastCx
        fill.color = cRail
        // With one step and no steps around it, start and end are both the dot centre, so no rail
        // is drawn.
        if (railEnd > railStart) {
            canvas.drawRect(railStart, cy - rail, railEnd, cy + rail, fill)
        }

        // Gold runs up to the current step, or to the last done one.
        var doneEnd = if (before) first else -1f
        // The scan stops at the first NOW dot; before that, each DONE moves the end to its own
        // dot, and earlier steps count the first dot as reached.
        var nowEnd = -1f
        for (i in 0 until count) {
            val cx = first + i * colW
            if (marks[i] == StepMark.DONE) doneEnd = cx
            if (marks[i] == StepMark.NOW) {
                nowEnd = cx
                break
            }
        }
        // Example: DONE, NOW, LATER with earlier steps gives gold from 0 to 279 at scale 1.
        val goldEnd = if (nowEnd >= 0f) nowEnd else doneEnd
        fill.color = cGold
        if (goldEnd > railStart) {
            canvas.drawRect(railStart, cy - rail, goldEnd, cy + rail, fill)
        }

        // Dots.
        for (i in 0 until count) {
            val cx = first + i * colW
            when (marks[i]) {
                StepMark.DONE -> {
                    fill.color = cGold
                    canvas.drawCircle(cx, cy, cy, fill)
                    // save and restore undo the translate, so the next dots are placed from the
                    // canvas origin.
                    canvas.save()
                    canvas.translate(cx, cy)
                    canvas.drawPath(check, checkPaint)
                    canvas.restore()
                }
                StepMark.NOW -> {
                    // The halo is drawn first, so the red dot covers all of it except an outer
                    // band 8·scale wide.
                    canvas.drawCircle(cx, cy, cy + 8f * s, halo)
                    fill.color = cRedHi
                    canvas.drawCircle(cx, cy, cy, fill)
                    ring.color = cWhite
                    // With a 4·scale stroke on radius cy − 2·scale, the ring's outer edge meets
                    // the fill's edge.
                    canvas.drawCircle(cx, cy, cy - 2f * s, ring)
                    numPaint.color = cWhite
                    numbers[i]?.let { canvas.drawText(it, cx, numBaseline, numPaint) }
                }
                else -> {
                    fill.color = cInk
                    canvas.drawCircle(cx, cy, cy, fill)
                    ring.color = cLater
                    canvas.drawCircle(cx, cy, cy - 2f * s, ring)
                    numPaint.color = cMuted
                    numbers[i]?.let { canvas.drawText(it, cx, numBaseline, numPaint) }
                }
            }
            // Only LATER mutes the captions; a DONE step's title stays white like the current one.
            val muted = marks[i] == StepMark.LATER
            mainPaint.color = if (muted) cMuted else cWhite
            mains[i]?.let { canvas.drawText(it, cx, mainBaseline, mainPaint) }
            secondPaint.color = if (muted) cMuted else cSecond
            seconds[i]?.let { canvas.drawText(it, cx, secondBaseline, secondPaint) }
        }
    }
}
