/*
 * Shortens captions to fit a fixed width, using caller-supplied measure or line-count functions,
 * so it never measures text itself. size picks a font size. words keeps whole leading words, and
 * caption first drops a head word shared with other titles before delegating to words. ellipsize
 * is the last resort when not even one word fits.
 */
package eu.lanlevik.monolith

/**
 * Fit text into a fixed-width slot by trimming at WORD boundaries.
 *
 * A caption shrinks until its last word stands; a slot which cannot hold even one
 * word falls back to the longest prefix of the first word that fits with "…".
 */
object TextFit {
    private const val ELLIPSIS = "…"

    /** Trailing words that announce their object is still coming. */
    private val DANGLING = setOf(
        "и",
        "с",
        "со",
        "в",
        "на",
        "&",
        "+",
        "und",
        "mit",
        "and",
        "with",
        "·",
        "-",
        "–",
        "—",
    )

    private val WHITESPACE = Regex("\\s+")

    /**
     * Largest of the descending steps from [maxSize] to [minSize] whose layout fits
     * [maxLines] — [minSize] when nothing above it does, or when [step] is not positive.
     */
    fun size(
        maxSize: Float,
        minSize: Float,
        step: Float,
        maxLines: Int,
        lines: (Float) -> Int,
    ): Float {
        // A non-positive step would never leave the loop, so it is refused up front.
        if (step <= 0f) return minSize
        var sp = maxSize
        // Example: maxSize 20, minSize 12, step 3 tries 20, 17 and 14. The next value, 11, ends
        // the loop, and minSize is returned without ever being measured.
        while (sp > minSize) {
            if (lines(sp) <= maxLines) return sp
            sp -= step
        }
        return minSize
    }

    /**
     * Whole words from the front of [text] that fit [maxWidth] on one line, as
     * measured by [measure].
     *
     * Dangling conjunctions are shed; a single word that still does not fit is cut
     * with [ellipsize]. Trailing commas, semicolons and colons are removed.
     */
    fun words(text: String, maxWidth: Float, measure: (String) -> Float): String {
        val t = text.trim()
        if (t.isEmpty() || measure(t) <= maxWidth) return t
        val parts = t.split(WHITESPACE)
        val kept = mutableListOf<String>()
        for (w in parts) {
            // The candidate line is rebuilt with single spaces, so the original spacing is not
            // preserved. The first word that overflows stops the scan, and shorter later words are
            // not tried.
            val next = if (kept.isEmpty()) w else kept.joinToString(" ") + " " + w
            if (measure(next) > maxWidth) break
            kept.add(w)
        }
        // Example: "Museum and park" where only "Museum and" fits gives "Museum". At least one
        // word always survives, even if it is itself dangling.
        while (kept.size > 1 && kept.last().lowercase() in DANGLING) {
            kept.removeAt(kept.size - 1)
        }
        // This happens only when the first word alone is wider than maxWidth.
        if (kept.isEmpty()) return ellipsize(parts[0], maxWidth, measure)
        return kept.joinToString(" ").trimEnd(',', ';', ':')
    }

    /**
     * Like [words], but when the text does not fit and at least two [titles] start
     * with the same first word as [text], that shared head word is dropped — as long
     * as more than the head alone remains.
     */
    fun caption(
        text: String,
        titles: Collection<String>,
        maxWidth: Float,
        measure: (String) -> Float,
    ): String {
        val t = text.trim()
        if (t.isEmpty() || measure(t) <= maxWidth) return t
        val words = t.split(WHITESPACE)
        // Example: titles "Park West" and "Park Central" with a too-wide text "«Park» West Gate"
        // share the head "park". Words then works on "West Gate". The text itself counts toward
        // the two if it is among titles.
        val head = words[0].headWord()
        if (words.size > 1 && head.isNotEmpty() &&
            titles.count { it.trim().split(WHITESPACE)[0].headWord() == head } >= 2
        ) {
            // The shortened remainder may now fit whole, in which case words returns it unchanged.
            return words(words.drop(1).joinToString(" "), maxWidth, measure)
        }
        return words(t, maxWidth, measure)
    }

    /** Comparison form of a leading word: case- and quote-insensitive. */
    private fun String.headWord(): String =
        trim('«', '»', '"', '\'', '„', '“', '”', ',', '.', ':').lowercase()

    /**
     * Longest prefix of [word] (at least one character) whose prefix + [ELLIPSIS]
     * fits [maxWidth].
     */
    fun ellipsize(word: String, maxWidth: Float, measure: (String) -> Float): String {
        // Never split a surrogate pair.
        var n = word.length
        // Example: if "Amsterdamer…" is too wide but "Amsterda…" fits, n stops at 8. The result
        // keeps at least the first code point, so it can still exceed maxWidth.
        while (n > 1 && measure(word.substring(0, n) + ELLIPSIS) > maxWidth) n--
        if (n > 0 && n < word.length && Character.isHighSurrogate(word[n - 1])) n--
        return word.substring(0, n.coerceAtLeast(word.offsetByCodePoints(0, 1))) + ELLIPSIS
    }
}
