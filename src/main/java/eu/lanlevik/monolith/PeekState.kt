/*
 * Tracks at most one viewing session and a quiet window that follows its end, with all times
 * passed in as arguments. start refuses while a session is active. end clears the session and,
 * when quiet is asked, records endedAt so that quietLeft counts down from quietMs. cancel drops
 * the session without recording a time.
 */
package eu.lanlevik.monolith

/**
 * Сеанс просмотра (взгляд / заряд / карта) и окно тишины после его конца.
 */
class PeekState(private val quietMs: Long = 60_000) {

    enum class Kind(val durationMs: Long?, val dinerbotAfter: Boolean = false) {
        LOOK(30_000),
        CHARGE(60_000),
        MAPS(null, true), // без фиксированной длительности
    }

    var kind: Kind? = null
        private set

    /** -1 — окна тишины нет. */
    private var endedAt = -1L

    val active: Boolean get() = kind != null

    /** До какого момента длится сеанс [k], начатый в [now], вместе с тишиной. */
    fun quietUntil(k: Kind, now: Long): Long = when (val ms = k.durationMs) {
        // MAPS has no duration, so its deadline is open-ended; LOOK started at 0 with the default
        // quiet period gives 0 + 30000 + 60000 = 90000.
        null -> Long.MAX_VALUE
        else -> now + ms + quietMs
    }

    /**
     * Остаток тишины к моменту [now]: пока сеанс идёт — весь quietMs,
     * после конца — то, что осталось от quietMs.
     */
    fun quietLeft(now: Long): Long {
        if (kind != null) return quietMs
        // For a session that ended at 1000, a now of 21000 leaves 60000 - 20000 = 40000.
        if (endedAt >= 0 && now - endedAt < quietMs) return quietMs - (now - endedAt)
        return 0L
    }

    fun start(k: Kind): Boolean {
        if (kind != null) return false
        kind = k
        return true
    }

    /** Конец сеанса; при [quiet] начинается окно тишины. */
    fun end(now: Long, quiet: Boolean = true): Kind? {
        val was = kind ?: return null
        kind = null
        endedAt = if (quiet) now else -1
        return was
    }

    /** Сброс сеанса без окна тишины. */
    fun cancel() { kind = null }

    /**
     * Срок [until] после отмены: для сеанса без длительности — не дальше
     * now + quietMs, иначе без изменений.
     */
    fun cancelledUntil(until: Long, now: Long): Long {
        val k = kind ?: return until
        // This reads kind, so it must run before cancel or end clears it; only a session without a
        // duration gets capped.
        return if (k.durationMs == null) minOf(until, now + quietMs) else until
    }
}
