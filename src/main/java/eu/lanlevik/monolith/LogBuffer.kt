/*
 * Keeps the most recent log lines in a deque and drops from the front once capacity is exceeded.
 * Every instance method is synchronised, and lines() returns a copy. Lines from stamp() carry an
 * HH:mm:ss prefix, which addCollapsing strips through unstamped before comparing.
 */
package eu.lanlevik.monolith

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * In-memory tail of log lines, capped at [capacity] entries.
 */
class LogBuffer(private val capacity: Int = 100) {
    private val lines = ArrayDeque<String>()

    /** Append a line, dropping the oldest entries past [capacity]. */
    @Synchronized fun add(line: String) {
        lines.addLast(line)
        // With capacity 0 or less the new line is removed at once, which leaves the buffer empty.
        while (lines.size > capacity) lines.removeFirst()
    }

    /** Append a line, replacing an identical immediately-previous line.
     *  The comparison ignores the leading `HH:mm:ss` timestamp, so a repeat
     *  replaces the previous line even though the stamps differ. */
    @Synchronized fun addCollapsing(line: String) {
        val last = lines.peekLast()
        // Example: '10:00:01  Tour off' followed by '10:00:05  Tour off' leaves only the newer
        // line.
        if (last != null && unstamped(last) == unstamped(line)) lines.removeLast()
        add(line)
    }

    /** Snapshot of the buffer, oldest first. */
    @Synchronized fun lines(): List<String> = lines.toList()

    /** Drop everything. */
    @Synchronized fun clear() = lines.clear()

    companion object {
        // Needs two digits per field and at least one trailing space, so both spaces written by
        // stamp() are stripped.
        private val STAMP = Regex("""^[0-9]{2}:[0-9]{2}:[0-9]{2} +""")

        /** The line without its leading `HH:mm:ss` timestamp, or the line itself if it has none. */
        fun unstamped(line: String): String = STAMP.find(line)?.let { line.substring(it.range.last + 1) } ?: line

        /** Prefix a message with a `HH:mm:ss` timestamp. [now] defaults to the current time.
         *  US locale keeps the digits ASCII regardless of the interface language. */
        fun stamp(text: String, now: Date = Date()): String =
            SimpleDateFormat("HH:mm:ss", Locale.US).format(now) + "  " + text
    }
}
