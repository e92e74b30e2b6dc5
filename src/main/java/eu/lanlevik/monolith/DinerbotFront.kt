/*
 * Scans /proc to tell whether a package's processes are running and in the foreground. cmdline
 * matches the processes and oom_score_adj judges their state. Each answer is null when the data
 * can't decide it.
 */
package eu.lanlevik.monolith

import java.io.File

object DinerbotFront {

    class Reading(val front: Boolean?, val running: Boolean?)

    fun read(pkg: String, ownPid: Int, proc: File = File("/proc")): Boolean? =
        scan(pkg, ownPid, proc).front

    fun scan(pkg: String, ownPid: Int, proc: File = File("/proc")): Reading {
        val pids = proc.list() ?: return Reading(null, null)

        val scores = mutableListOf<Int?>()
        // Set when any readable process besides our own is visible in /proc.
        var othersSeen = false

        for (name in pids) {
            // Only all-digit entries are process directories.
            if (name.isEmpty() || !name.all { it in '0'..'9' }) continue
            val dir = File(proc, name)
            val cmd = cmdline(File(dir, "cmdline")) ?: continue
            // Reading another process's cmdline shows that /proc isn't limited to our own process.
            // Without that, finding no match can't prove the package isn't running.
            if (name != ownPid.toString()) othersSeen = true
            // Matches the main process name exactly, or a sub-process named "pkg:suffix".
            if (cmd != pkg && !cmd.startsWith("$pkg:")) continue
            // An unreadable score is stored as null, which makes front unknown unless another
            // process scores 0.
            val score = try { File(dir, "oom_score_adj").readText().trim().toInt() } catch (e: Throwable) { null }
            scores.add(score)
        }

        if (scores.isEmpty()) return if (othersSeen) Reading(false, false) else Reading(null, null)
        // oom_score_adj 0 means foreground; all known and positive means background; otherwise unknown.
        val front = if (scores.any { it == 0 }) true else if (scores.all { it != null && it > 0 }) false else null
        // running is true whenever a match was found, even when front is unknown. Scores [200,
        // null] give Reading(null, true), and [0, null] give Reading(true, true).
        return Reading(front, true)
    }

    private fun cmdline(f: File): String? = try {
        val bytes = f.readBytes()
        // cmdline holds NUL-separated arguments, so only the first one, the process name, is kept.
        // An empty cmdline gives null and the entry is skipped.
        val end = bytes.indexOf(0).let { if (it < 0) bytes.size else it }
        String(bytes, 0, end).trim().ifEmpty { null }
    } catch (e: Throwable) { null }
}
