/*
 * The visitors' head screen. A red SlantPanel on the left carries the brand (logo and name), its
 * tagline and the mode's big words; the column on the right shows the numbered route (IDLE), the
 * focus stop card with the route steps (DRIVING) or the stop card with the stop's texts (AT_STOP).
 * Every size follows one scale taken from a 1920×1080 design and is worked out again in onMeasure
 * when the view's size changes; texts are then rendered for that size. Images are decoded on the
 * shared decoder, downsampled to their slot, and handed back through mainHandler; a newer request,
 * setActive(false) and release drop results still on their way and free the bitmaps.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import java.io.File
import java.util.Locale
import java.util.concurrent.Future

// Layout param shorthands.
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Табло для посетителей: рисует [HeadModel] из HeadScreen.decide.
 *
 * Нижняя полоса остаётся свободной под кнопку Stop, пока она видна ([setStopShown]).
 */
class HeadScreenView(c: Context, attrs: AttributeSet?) : FrameLayout(c, attrs) {

    private val cond: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    private val body: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    private val cWhite = c.getColor(R.color.white)
    private val cCream = c.getColor(R.color.head_cream)
    private val cGold = c.getColor(R.color.head_gold)
    private val cSecond = c.getColor(R.color.head_second)
    private val cChip = c.getColor(R.color.head_chip_second)

    private val panel = SlantPanel(c, cGold, intArrayOf(
        c.getColor(R.color.head_red_hi), c.getColor(R.color.head_red), c.getColor(R.color.head_red_deep)))

    // Left column, on the panel: logo, brand name and tagline at the top, the mode's words at the bottom.
    private val left = column()
    private val logo = ImageView(c).apply { adjustViewBounds = true; visibility = GONE }
    private val brand = label(cWhite, 2)
    private val tagline = label(cCream, 3)
    private val wordsIcon = ImageView(c)
    private val words = label(cWhite, WORDS_LINES)

    // Right column: heading and route (IDLE); card image and title, then steps (DRIVING) or texts
    // (AT_STOP).
    private val right = column()
    private val heading = label(cGold, 2)
    private val routeList = label(cCream, 0)
    private val image = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = GONE }
    private val cardTitle = label(cCream, 3)
    private val steps = StepsView(c, cond, body)
    private val textsBox = column().apply { setBackgroundColor(c.getColor(R.color.head_texts_bg)) }
    private val texts = List(HeadScreen.MAX_LANGUAGES) { label(cCream, TEXT_LINES) }

    private val logoPicture = Picture(logo)
    private val cardPicture = Picture(image)

    private var model: HeadModel? = null
    private var fileOf: (Media) -> File? = { null }
    private var active = true
    private var stopShown = false

    /** Size the children were last laid out for; 0 until the first measure. */
    private var sizeW = 0
    private var sizeH = 0
    /** Design pixels to view pixels. */
    private var s = 1f

    init {
        setBackgroundColor(c.getColor(R.color.head_slate))
        addView(panel, LayoutParams(MATCH, MATCH))
        left.addView(logo, LinearLayout.LayoutParams(WRAP, WRAP))
        left.addView(brand, LinearLayout.LayoutParams(MATCH, WRAP))
        left.addView(tagline, LinearLayout.LayoutParams(MATCH, WRAP))
        left.addView(Space(c), LinearLayout.LayoutParams(MATCH, 0, 1f))
        left.addView(LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(wordsIcon, LinearLayout.LayoutParams(WRAP, WRAP))
            addView(words, LinearLayout.LayoutParams(0, WRAP, 1f))
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        addView(left, LayoutParams(0, MATCH))
        for (v in listOf(heading, routeList, image, cardTitle)) right.addView(v, LinearLayout.LayoutParams(MATCH, WRAP))
        right.addView(steps, LinearLayout.LayoutParams(0, 0))
        texts.forEach { textsBox.addView(it, LinearLayout.LayoutParams(MATCH, WRAP)) }
        right.addView(textsBox, LinearLayout.LayoutParams(MATCH, WRAP))
        addView(right, LayoutParams(0, MATCH))
    }

    /** Откуда брать файл картинки; null — файла нет. */
    fun setFileOf(f: (Media) -> File?) {
        fileOf = f
    }

    /** Новый кадр табло. */
    fun bind(m: HeadModel) {
        model = m
        render()
    }

    /** Пока табло скрыто, картинки не грузятся и не держатся в памяти. */
    fun setActive(on: Boolean) {
        if (on == active) return
        active = on
        if (on) loadPictures() else freePictures()
    }

    /** Kept free at the bottom while MainWindow shows its Stop button over the screen. */
    fun setStopShown(shown: Boolean) {
        if (shown == stopShown) return
        stopShown = shown
        if (sizeW == 0) return
        applySizes(sizeW, sizeH)
        render()
        requestLayout()
    }

    /** Окно закрывается: фоновая работа и картинки больше не нужны. */
    fun release() {
        active = false
        freePictures()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Children's sizes and texts are set before they are measured, only when the size changed.
        if (w > 0 && h > 0 && (w != sizeW || h != sizeH)) {
            applySizes(w, h)
            render()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Sets every size that does not depend on the model. */
    private fun applySizes(w: Int, h: Int) {
        sizeW = w; sizeH = h
        s = minOf(w / BASE_W, h / BASE_H)
        val pad = px(64f)
        val bottom = pad + if (stopShown) (STOP_ROOM_DP * resources.displayMetrics.density).toInt() else 0
        panel.setShape(w * PANEL_TOP, w * PANEL_BOTTOM, 12f * s)
        // The left column ends short of the panel's bottom width, so its words stay on red.
        (left.layoutParams as LayoutParams).width = (w * PANEL_BOTTOM - 40f * s).toInt()
        left.setPadding(pad, pad, 0, bottom)
        (right.layoutParams as LayoutParams).apply {
            leftMargin = (w * PANEL_TOP + 72f * s).toInt()
            width = (w - leftMargin - pad).coerceAtLeast(0)
        }
        right.setPadding(0, pad, 0, bottom)

        logo.layoutParams.height = px(96f)
        (logo.layoutParams as LinearLayout.LayoutParams).bottomMargin = px(20f)
        logo.maxWidth = left.layoutParams.width - pad
        size(brand, 60f)
        size(tagline, 32f)
        (tagline.layoutParams as LinearLayout.LayoutParams).topMargin = px(16f)
        wordsIcon.layoutParams.apply { width = px(ICON); height = px(ICON) }
        (wordsIcon.layoutParams as LinearLayout.LayoutParams).marginEnd = px(ICON_GAP)
        size(heading, 44f)
        (heading.layoutParams as LinearLayout.LayoutParams).bottomMargin = px(24f)
        (image.layoutParams as LinearLayout.LayoutParams).bottomMargin = px(20f)
        size(cardTitle, 52f)
        (cardTitle.layoutParams as LinearLayout.LayoutParams).bottomMargin = px(28f)
        // Three columns of StepsView's 186 design pixels; the rail runs to the right edge.
        steps.layoutParams.apply { width = px(3 * 186f); height = px(170f) }
        val boxPad = px(28f)
        textsBox.setPadding(boxPad, boxPad, boxPad, boxPad)
        (texts[1].layoutParams as LinearLayout.LayoutParams).topMargin = px(16f)
    }

    /** Puts the model into the views; waits for the first measure when there is no size yet. */
    private fun render() {
        val m = model ?: return
        if (sizeW == 0) return
        val leftW = left.layoutParams.width - left.paddingLeft
        val rightW = right.layoutParams.width

        brand.text = m.brandName
        tagline.text = m.tagline?.let { two(it) }
        tagline.visibility = if (m.tagline != null) VISIBLE else GONE

        val (big, icon) = when (m.mode) {
            HeadMode.IDLE -> m.words.welcome to 0
            HeadMode.DRIVING -> m.words.next to R.drawable.ic_head_arrows
            HeadMode.AT_STOP -> m.words.taste to R.drawable.ic_head_speaker
        }
        wordsIcon.visibility = if (icon != 0) VISIBLE else GONE
        if (icon != 0) wordsIcon.setImageResource(icon)
        val iconW = if (icon != 0) px(ICON + ICON_GAP) else 0
        fit(words, two(big), leftW - iconW, 92f, 48f, WORDS_LINES)

        val idle = m.mode == HeadMode.IDLE
        val showRoute = idle && m.route.isNotEmpty()
        heading.visibility = if (showRoute) VISIBLE else GONE
        routeList.visibility = if (showRoute) VISIBLE else GONE
        if (showRoute) {
            heading.text = two(m.words.today)
            routeList.text = routeText(m.route, rightW, sizeH - right.paddingTop - right.paddingBottom - px(130f))
        }

        // HeadScreen.decide sets the focus only outside IDLE.
        val card = m.focus
        cardTitle.visibility = if (card != null) VISIBLE else GONE
        card?.let { cardTitle.text = two(it.title, SpannableStringBuilder().add("${it.number}  ", cond, cGold)) }
        image.layoutParams.height = px(if (m.mode == HeadMode.DRIVING) 470f else 300f)

        val driving = m.mode == HeadMode.DRIVING && m.steps.isNotEmpty()
        steps.visibility = if (driving) VISIBLE else GONE
        if (driving) steps.set(m.steps, m.stepsBefore, m.stepsAfter, s, m.route)

        val atStop = m.mode == HeadMode.AT_STOP && m.texts.isNotEmpty()
        textsBox.visibility = if (atStop) VISIBLE else GONE
        texts.forEachIndexed { i, tv ->
            val t = m.texts.getOrNull(i).takeIf { atStop }
            tv.visibility = if (t != null) VISIBLE else GONE
            // The first language leads; the others get the second colours.
            if (t != null) fit(tv, SpannableStringBuilder()
                .add(t.lang.uppercase(Locale.ROOT) + "  ", cond, if (i == 0) cGold else cChip)
                .add(t.text, body, if (i == 0) cCream else cSecond),
                rightW - textsBox.paddingLeft - textsBox.paddingRight, 36f, 22f, TEXT_LINES)
        }
        loadPictures()
    }

    /**
     * The whole route as numbered lines, the second language indented below each title, at a size
     * that lets every stop fit [height]; each line is shortened to [width] with TextFit.caption.
     */
    private fun routeText(route: List<HeadStop>, width: Int, height: Int): CharSequence {
        val seconds = route.any { it.title.second != null }
        val size = (height / (route.size * if (seconds) 2.1f else 1.3f)).coerceIn(24f * s, 44f * s)
        routeList.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        routeList.setLineSpacing(size * 0.15f, 1f)
        val mainPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { typeface = cond; textSize = size }
        val secondPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { typeface = body; textSize = size * SECOND }
        val mains = route.map { it.title.main }
        val secondTitles = route.mapNotNull { it.title.second }
        val out = SpannableStringBuilder()
        route.forEachIndexed { i, st ->
            // Each line break is styled like the line it ends, so a small second line stays small.
            val end = if (i < route.lastIndex) "\n" else ""
            val number = "${st.number}  "
            val indent = mainPaint.measureText(number)
            val main = TextFit.caption(st.title.main, mains, width - indent) { mainPaint.measureText(it) }
            out.add(number, cond, cGold)
            val second = st.title.second
            if (second == null) {
                out.add(main + end, cond, cCream)
            } else {
                out.add(main + "\n", cond, cCream)
                val from = out.length
                out.add(TextFit.caption(second, secondTitles, width - indent) { secondPaint.measureText(it) } + end,
                    body, cSecond, SECOND)
                out.setSpan(LeadingMarginSpan.Standard(indent.toInt()), from, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return out
    }

    /** A bilingual line after [prefix]: the lead in the condensed face, the second below it, smaller. */
    private fun two(b: Bilingual, prefix: SpannableStringBuilder = SpannableStringBuilder()): CharSequence {
        prefix.add(b.main, cond)
        b.second?.let { prefix.append('\n').add(it, body, cSecond, SECOND) }
        return prefix
    }

    /** Appends [text] in [face], and in [color] and at [rel] of the view's size when given. */
    private fun SpannableStringBuilder.add(
        text: CharSequence, face: Typeface, color: Int? = null, rel: Float = 1f,
    ): SpannableStringBuilder {
        val from = length
        append(text)
        setSpan(FaceSpan(face), from, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        color?.let { setSpan(ForegroundColorSpan(it), from, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        if (rel != 1f) setSpan(RelativeSizeSpan(rel), from, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    /**
     * Sets [text] at the largest size from [max] down to [min] design pixels that keeps it within
     * [lines] lines of [width].
     */
    private fun fit(tv: TextView, text: CharSequence, width: Int, max: Float, min: Float, lines: Int) {
        val paint = TextPaint(tv.paint)
        val size = TextFit.size(max * s, min * s, 2f * s, lines) { px ->
            paint.textSize = px
            StaticLayout.Builder.obtain(text, 0, text.length, paint, width.coerceAtLeast(1)).build().lineCount
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        tv.text = text
    }

    private fun loadPictures() {
        val m = model ?: return
        if (!active || sizeW == 0) return
        logoPicture.show(m.logo, logo.maxWidth, logo.layoutParams.height)
        cardPicture.show(m.focus?.image, right.layoutParams.width, image.layoutParams.height)
    }

    private fun freePictures() {
        logoPicture.free()
        cardPicture.free()
    }

    private fun size(tv: TextView, design: Float) = tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, design * s)

    private fun px(design: Float): Int = (design * s).toInt()

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private fun label(color: Int, lines: Int) = TextView(context).apply {
        setTextColor(color)
        typeface = cond
        includeFontPadding = false
        if (lines > 0) {
            maxLines = lines
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * One image slot: the view shows only once its media is decoded, and hides when the media
     * changes, is missing or can't be read.
     */
    private inner class Picture(private val view: ImageView) {
        private var media: Media? = null
        private var bitmap: Bitmap? = null
        private var job: Future<*>? = null
        // Bumped by every free, so a decode that comes back after it is dropped.
        private var ticket = 0

        fun show(m: Media?, w: Int, h: Int) {
            if (m == media) return
            free()
            media = m ?: return
            val t = ticket
            val file = fileOf
            job = decoder.submit(Runnable {
                val bmp = runCatching { file(m)?.let { decode(it, w, h) } }.getOrNull()
                mainHandler.post {
                    if (t != ticket) {
                        bmp?.recycle()
                    } else {
                        bitmap = bmp
                        view.setImageBitmap(bmp)
                        view.visibility = if (bmp != null) VISIBLE else GONE
                    }
                }
            })
        }

        fun free() {
            ticket++
            job?.cancel(false)
            job = null
            media = null
            view.setImageDrawable(null)
            view.visibility = GONE
            bitmap?.recycle()
            bitmap = null
        }
    }

    private companion object {
        // The design's size: every size in design pixels scales with the view from it.
        const val BASE_W = 1920f
        const val BASE_H = 1080f
        // The panel's width at its top and at its bottom, as parts of the view's width.
        const val PANEL_TOP = 0.44f
        const val PANEL_BOTTOM = 0.38f
        // Room kept under the columns for the Stop button, in dp like the button itself.
        const val STOP_ROOM_DP = 112f
        // Second-language lines against the lead.
        const val SECOND = 0.6f
        const val WORDS_LINES = 4
        const val TEXT_LINES = 5
        const val ICON = 72f
        const val ICON_GAP = 24f

        /**
         * Decodes [file] at the largest power-of-two step down that still covers [w]×[h]; null when
         * it is no image.
         */
        fun decode(file: File, w: Int, h: Int): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= maxOf(w, 1) && bounds.outHeight / (sample * 2) >= maxOf(h, 1)) {
                sample *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            return file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
        }
    }
}
