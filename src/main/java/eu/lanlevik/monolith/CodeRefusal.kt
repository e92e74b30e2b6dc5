/*
 * Remembers which server and device code pairs (DeviceCode.refusalKey) were refused with 401
 * "unauthorized", and holds requests to them back. Each refusal in a row lengthens the hold along
 * HOLD_MS through backoffMs. Syncer and Heartbeat share one instance from their own threads, so
 * every method is synchronised. Nothing is stored on disk: a restart tries the code again.
 */
package eu.lanlevik.monolith

/** Отказы сервера коду робота и пауза перед следующим запросом. */
class CodeRefusal {

    /** The refusals in a row for a key, and the elapsedRealtime of the last one. */
    private class Refusal(val count: Int, val at: Long)

    private val refusals = HashMap<String, Refusal>()

    /** Whether a request for [key] must wait at [now] (elapsedRealtime). */
    @Synchronized fun blocked(key: String, now: Long): Boolean {
        val r = refusals[key] ?: return false
        return now - r.at < (backoffMs(r.count, HOLD_MS) ?: 0L)
    }

    /**
     * Records a refusal of [key] at [now]. A refusal that arrives while the key is already held
     * back (the sync and the heartbeat asked at the same time) does not lengthen the hold.
     */
    @Synchronized fun refused(key: String, now: Long) {
        if (blocked(key, now)) return
        val count = (refusals[key]?.count ?: 0) + 1
        refusals[key] = Refusal(count, now)
        Core.log("Код робота отклонён сервером — следующий запрос через ${(backoffMs(count, HOLD_MS) ?: 0L) / 1000} с")
    }

    companion object {
        /** Hold-back steps after the first, second, third and later refusals in a row. */
        val HOLD_MS = longArrayOf(
            60_000L,
            5L * 60_000L,
            15L * 60_000L,
            60L * 60_000L,
        )
    }
}
