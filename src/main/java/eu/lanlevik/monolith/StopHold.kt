/*
 * Tracks a hold start time, with −1 meaning none; active is true while less than holdMs has passed
 * since then, e.g. 30 minutes by default.
 */
package eu.lanlevik.monolith

/**
 * Keeps the stop screen held for up to [holdMs] after a failed stop answer or a server restart
 * while running. A running status or any other stop answer clears the hold.
 */
class StopHold(private val holdMs: Long = 30 * 60 * 1000L) {

    private var since = -1L

    fun stopAnswered(cancel: String?, now: Long) {
        since = if (cancel == "failed") now else -1L
    }

    fun active(now: Long) = since >= 0 && now - since < holdMs

    fun serverRestarted(wasRunning: Boolean, now: Long) {
        // A restart while not running leaves any existing hold unchanged.
        if (wasRunning) since = now
    }

    fun status(running: Boolean) {
        if (running) since = -1L
    }
}
