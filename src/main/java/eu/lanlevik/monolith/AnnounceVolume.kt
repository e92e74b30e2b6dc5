/*
 * Snaps a loudness percent to multiples of STEP and maps it to a device level, keeping any
 * non-zero percent audible.
 */
package eu.lanlevik.monolith

/**
 * Abstract announcement loudness, 0..100 in steps of [STEP]: the one number shown to the user.
 * Pure logic, unit-test friendly.
 */
object AnnounceVolume {
    const val STEP = 10
    const val DEFAULT_PERCENT = 80

    fun normalize(percent: Int): Int {
        val p = percent.coerceIn(0, 100)
        // Half a step is added before integer division to round to nearest: 84 gives 80, 85 gives
        // 90.
        return (p + STEP / 2) / STEP * STEP
    }

    fun step(percent: Int, up: Boolean): Int =
        normalize(normalize(percent) + if (up) STEP else -STEP)

    /**
     * Percent -> level in 0..[max]. Never rounds a non-zero request down to "silent".
     */
    fun level(percent: Int, max: Int): Int {
        if (max <= 0) return 0
        val p = normalize(percent)
        if (p == 0) return 0
        // Rounds to nearest; e.g. 10% with max 4 gives (40+50)/100 = 0, raised to 1.
        return ((p * max + 50) / 100).coerceIn(1, max)
    }
}
