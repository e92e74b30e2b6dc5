/*
 * Tracks one touch with times supplied by the caller. active stays true while the touch is held
 * and for QUIET_MS after the last down or up. A touch held past STUCK_MS no longer counts as held.
 */
package eu.lanlevik.monolith

class Finger {

    var down = false
        private set

    private var downAt = 0L

    /**
     * Starting far in the past makes active false at first, and halving MIN_VALUE keeps now -
     * lastAt from overflowing.
     */
    private var lastAt = Long.MIN_VALUE / 2

    fun active(now: Long): Boolean = held(now) || now - lastAt < QUIET_MS

    fun held(now: Long): Boolean = down && now - downAt < STUCK_MS

    fun onDown(now: Long) {
        down = true
        downAt = now
        lastAt = now
    }

    fun onUp(now: Long) {
        down = false
        lastAt = now
    }

    fun windowGone(now: Long) {
        // The time is stamped only if a touch was down, so losing the window mid-touch still
        // starts the quiet period.
        if (down) lastAt = now
        down = false
    }

    companion object {
        const val STUCK_MS = 20_000L

        const val QUIET_MS = 800L
    }
}
