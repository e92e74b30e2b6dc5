/*
 * Keeps the pause between announcement clips within 0..MAX seconds and moves it one second per
 * step, clamping at both ends.
 */
package eu.lanlevik.monolith

/**
 * Pause between two announcement clips, in seconds 0..[MAX]. Pure logic, unit-test friendly.
 */
object AnnounceDelay {
    const val MAX = 10
    const val DEFAULT = 3

    fun normalize(seconds: Int): Int = seconds.coerceIn(0, MAX)

    /** One click = one second. */
    fun step(seconds: Int, up: Boolean): Int = normalize(normalize(seconds) + if (up) 1 else -1)
}
