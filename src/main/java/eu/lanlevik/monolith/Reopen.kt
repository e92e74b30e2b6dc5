/*
 * Works out the overlay's state for a controller. onRequest picks what a request to open the maps
 * should do, based on whether the overlay is running, the maps are up or an install is underway.
 * overlayJson builds the reported state from shown, and from leftMs through closedAt and seconds,
 * to give the auto-reopen countdown. request takes a new, well-formed request id from a server
 * answer. The object holds no state, so the caller supplies the close time and the last handled
 * id.
 */
package eu.lanlevik.monolith

import org.json.JSONObject

/**
 * When the overlay counts as open and when it reopens by itself.
 */
internal object Reopen {
    // Fifteen minutes.
    const val AUTO_REOPEN_MS = 15 * 60_000L

    /** What a request to open the maps does, given what is going on. */
    enum class Do { ALREADY_OPEN, OPEN, BACK_FROM_MAPS, INSTALLING }

    /**
     * The order matters: a running overlay with the maps up goes back from the
     * maps, a running one is already open, an install in progress waits.
     */
    fun onRequest(running: Boolean, maps: Boolean, installing: Boolean): Do =
        when {
            running && maps -> Do.BACK_FROM_MAPS
            running -> Do.ALREADY_OPEN
            // An install in progress only matters when the overlay is not running.
            installing -> Do.INSTALLING
            else -> Do.OPEN
        }

    /**
     * Milliseconds until the automatic reopen, null if there will be none.
     * Negative gaps clamp at 0.
     */
    fun leftMs(closed: Boolean, autostart: Boolean, closedAt: Long, now: Long, afterMs: Long = AUTO_REOPEN_MS): Long? =
        if (!closed || !autostart) null
        else (afterMs - (now - closedAt(closedAt, now))).coerceAtLeast(0)

    /** Seconds, rounded up. */
    fun seconds(leftMs: Long?): Int? = leftMs?.let { ((it.coerceAtLeast(0) + 999) / 1000).toInt() }

    /**
     * The overlay state as JSON. `open` is false while the maps cover a
     * running overlay; `maps` is true only while both are up.
     */
    fun overlayJson(
        open: Boolean,
        closedByOperator: Boolean,
        autostart: Boolean,
        closedAt: Long,
        now: Long,
        maps: Boolean = false,
    ): JSONObject {
        // Closed by the operator only counts while the overlay is not open.
        val closed = closedByOperator && !open
        // Example: autostart on, closed at 1000 and now 61000 gives 900000 − 60000 = 840000 ms
        // left, reported as 840; with no countdown, reopen_in_s is JSON null.
        return JSONObject()
            .put("open", shown(open, maps))
            .put("closed_by_operator", closed)
            .put("reopen_in_s", seconds(leftMs(closed, autostart, closedAt, now)) ?: JSONObject.NULL)
            .put("autostart", autostart)
            .put("maps", open && maps)
    }

    /**
     * The request id in [answer] to open for, or null if there is none, it is
     * malformed, or it equals [lastHandled].
     */
    fun request(answer: JSONObject, lastHandled: String?): String? {
        // A missing key or a value that is not a string, such as a number, yields null.
        val rid = answer.opt("open_request") as? String ?: return null
        // Once the caller passes the id back as lastHandled, repeat answers with the same id yield
        // null, so a request is acted on only once.
        if (!rid.matches(REQUEST_ID) || rid == lastHandled) return null
        return rid
    }

    /** The stored close time, or [now] if it is unset or lies in the future. */
    fun closedAt(stored: Long, now: Long): Long = if (stored !in 1..now) now else stored

    /** Whether an install started at [installerOpenedAt] is still within [graceMs]. */
    fun installing(installerOpenedAt: Long, now: Long, graceMs: Long): Boolean =
        installerOpenedAt != 0L && now - installerOpenedAt < graceMs

    /** Whether the overlay counts as shown: running and not covered by the maps. */
    fun shown(running: Boolean, maps: Boolean): Boolean = running && !maps

    // Request ids: 1 to 64 letters, digits, '_' or '-'.
    private val REQUEST_ID = Regex("^[0-9A-Za-z_-]{1,64}$")
}
