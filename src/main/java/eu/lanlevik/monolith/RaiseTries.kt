/*
 * Counts how often one raise run has put its main-screen swap off for a finger on the screen. Each
 * wait is one retry after Finger.QUIET_MS, and all of them together stay within Finger.STUCK_MS,
 * after which a touch no longer holds the swap back.
 */
package eu.lanlevik.monolith

/** Отсрочки подмены основного экрана ради касания — на один подъём. */
class RaiseTries(private val max: Int = (Finger.STUCK_MS / Finger.QUIET_MS).toInt()) {

    private var waits = 0

    /** Подождать ещё раз, пока палец на экране? false — ждали достаточно, подменять. */
    fun waitForTouch(): Boolean {
        if (waits >= max) return false
        waits++
        return true
    }
}
