/*
 * Cleans log lines so they can be sent, and fits them into a byte budget. pick keeps the newest
 * lines and passes each through clean. clean flattens control characters, reduces URLs with
 * safeUrl, masks secrets with mask, tidies a leading timestamp and caps the length with cut. fit
 * then shortens every line and drops the oldest ones until jsonBytes, which adds up
 * jsonStringBytes, is within budget. The object holds no state, so calls may come in any order.
 */
package eu.lanlevik.monolith

/**
 * The most recent log lines, anonymised and bounded in length.
 */
internal object RecentLog {

    /** Most recent lines shipped. */
    const val MAX_LINES = 30

    /** Visible characters per line. */
    const val MAX_CHARS = 200

    /** [fit] shortens lines no further than this. */
    const val MIN_CHARS = 80

    /**
     * The newest [maxLines] of [lines], anonymised and bounded. Anything
     * present in [secrets] is masked; URLs are reduced by [safeUrl].
     */
    fun pick(
        lines: List<String>,
        secrets: List<String> = emptyList(),
        maxLines: Int = MAX_LINES,
        maxChars: Int = MAX_CHARS,
    ): List<String> =
        lines.takeLast(maxLines.coerceAtLeast(0)).map { clean(it, secrets, maxChars) }

    /** Anonymise and cap one line. */
    fun clean(
        line: String,
        secrets: List<String> = emptyList(),
        maxChars: Int = MAX_CHARS,
    ): String {
        // Control characters and line separators would let one log line render
        // as several. A space keeps the line intact.
        // Replacement is 1:1 so the character cap below still means what it says.
        var l = line.map { c -> if (c.code < 0x20 || c.code == 0x7F || c.code == 0x2028 || c.code == 0x2029) ' ' else c }.joinToString("")
        // Kept: scheme, host, port, path. Gone: userinfo, query and fragment.
        l = URL.replace(l) { hit -> safeUrl(hit.value) }
        // Masking runs after URL reduction, so a secret in a query or userinfo is already gone,
        // while one in a host or path is still replaced with "***".
        for (secret in secrets) l = mask(l, secret)
        // A leading timestamp keeps a single space after it.
        val time = TIME.find(l)
        // Collapses the spaces after the time, for example "12:00:01    ready" becomes "12:00:01
        // ready"; a line without a leading time is left alone.
        if (time != null) l = "${time.groupValues[1]} ${l.substring(time.range.last + 1)}"
        // Trailing spaces, including ones left by a flattened newline, are trimmed before the cap
        // so they don't use up characters.
        return cut(l.trimEnd(), maxChars)
    }

    /**
     * Keep the parts of a URL that say where it points and nothing else:
     * scheme, host, port, path. The userinfo, query and fragment compress to
     * an ellipsis.
     */
    fun safeUrl(url: String): String {
        // A string without "://" comes back unchanged.
        val schemeEnd = url.indexOf("://")
        if (schemeEnd < 0) return url
        val after = url.substring(schemeEnd + 3)
        // Userinfo ends at the last '@' before the path: filenames after it may
        // legitimately carry the character.
        val slash = after.indexOfFirst { it == '/' || it == '?' || it == '#' }
        // The authority runs up to the first '/', '?' or '#', or to the end of the string.
        val authEnd = if (slash < 0) after.length else slash
        val at = if (authEnd > 0) after.lastIndexOf('@', authEnd - 1) else -1
        val cleanAfter =
            if (at >= 0) ELLIPSIS + "@" + after.substring(at + 1) else after
        // Example: "host/p?q=1#f" becomes "host/p?…". A bare '#' fragment is also shown as "?…".
        val cut = cleanAfter.indexOfFirst { it == '?' || it == '#' }
        val tail =
            when (cut) {
                // To the end of the processed string, not of `after`: the
                // userinfo has already been replaced by "…" above.
                -1 -> cleanAfter
                else -> cleanAfter.substring(0, cut) + "?" + ELLIPSIS
            }
        // The scheme and "://" are kept exactly as written.
        return url.substring(0, schemeEnd + 3) + tail
    }

    /** Replace every occurrence of [secret]; short secrets only where delimited. */
    fun mask(text: String, secret: String): String {
        // An empty secret would match at every position, so the text is returned unchanged.
        if (secret.isEmpty()) return text
        // Secrets of four or more characters are replaced literally wherever they appear, even
        // inside longer words.
        if (secret.length >= 4) return text.replace(secret, "***")
        // Shorter than a plausible token: mask only where it stands alone, and
        // not anywhere in a run of visible characters.
        val pattern = Regex("(?<![!-~])" + Regex.escape(secret) + "(?![!-~])")
        // Example with secret "ab": "ab x" becomes "*** x", but "xaby" stays, because the
        // lookarounds reject any neighbouring printable non-space ASCII character.
        return pattern.replace(text, "***")
    }

    /** Cut to [maxChars]: the head, with a visible ellipsis at the end. */
    fun cut(s: String, maxChars: Int): String {
        if (s.length <= maxChars) return s
        // With a cap of 1 the result is just "…"; with 0 or a negative cap it is empty.
        if (maxChars <= 1) return ELLIPSIS.take(maxChars.coerceAtLeast(0))
        val head = maxChars - 1
        // The last kept char may be half of a surrogate pair.
        val cut = if (head > 0 && s[maxChars - 2].isHighSurrogate()) maxChars - 2 else head
        return s.substring(0, cut) + ELLIPSIS
    }

    /**
     * Shrink [lines] until their JSON array fits [maxBytes]: first every line
     * shorter, then fewer lines, oldest first.
     */
    fun fit(lines: List<String>, maxBytes: Int): List<String> {
        var current = lines
        // Shortening starts from the longest line, so the first pass cuts to that length minus 40.
        var chars = current.maxOfOrNull { it.length } ?: 0
        // The loop ends once the array fits or the list is empty; an empty list is returned even
        // if "[]" would be over budget.
        while (current.isNotEmpty() && jsonBytes(current) > maxBytes) {
            if (chars > MIN_CHARS) {
                // Example: a longest line of 200 gives caps of 160, 120 and then 80, after which
                // lines are dropped. Lines already shorter than the cap are left unchanged.
                chars = maxOf(MIN_CHARS, chars - 40)
                current = current.map { cut(it, chars) }
            } else {
                // pick keeps the input order with the newest last, so drop(1) removes the oldest
                // line.
                current = current.drop(1)
            }
        }
        return current
    }

    /** Bytes these lines occupy as a JSON array, escapes and brackets included. */
    fun jsonBytes(lines: List<String>): Int =
        2 + lines.sumOf { jsonStringBytes(it) } + (lines.size - 1).coerceAtLeast(0)

    /**
     * Bytes one string occupies as a quoted JSON string in UTF-8: `"`, `\` and
     * `/` take two bytes, control characters and a few other ranges a six-byte
     * `\uXXXX` escape, everything else its UTF-8 length.
     */
    fun jsonStringBytes(s: String): Int {
        // Starts at 2 for the surrounding quotes.
        var n = 2
        for (c in s) {
            n +=
                when {
                    c == '"' || c == '\\' || c == '/' -> 2 // escaped
                    // Characters from 0x2000 up to 0x20FF, which include the line and paragraph
                    // separators, are counted as full escapes.
                    c.code < 0x20 || c.code in 0x80 until 0xA0 || c.code in 0x2000 until 0x2100 -> 6 // \uXXXX
                    c.code < 0x80 -> 1
                    // Each surrogate counts 2, so a pair adds up to the 4 bytes of its UTF-8 form.
                    c.code >= 0x800 && !c.isSurrogate() -> 3
                    else -> 2 // two-byte UTF-8, or half of a four-byte surrogate pair
                }
        }
        return n
    }

    private const val ELLIPSIS = "\u2026"

    // Any scheme-shaped URL.
    private val URL = Regex("""(?i)\b[a-z][a-z0-9+.-]*://[^\s"'<>]+""")

    // A leading HH:MM:SS timestamp and the spaces after it.
    private val TIME = Regex("""^([0-9]{2}:[0-9]{2}:[0-9]{2}) +""")
}
