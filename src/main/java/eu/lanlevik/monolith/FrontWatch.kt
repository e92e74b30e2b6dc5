/*
 * observe takes one reading per frame and returns true when a retry is due; state persists between
 * calls, and reset clears only the miss streak.
 */
package eu.lanlevik.monolith

// once trusted, counts consecutive non-front frames; every needMisses of them asks for a retry,
// up to maxTries, after which it gives up until a front frame is seen again.
class FrontWatch(var trusted: Boolean, private val needMisses: Int = 2, private val maxTries: Int = 3) {
    var gaveUp = false
        private set
    private var misses = 0
    private var tries = 0

    fun observe(front: Boolean?): Boolean {
        if (front == true) {
            trusted = true; misses = 0; tries = 0; gaveUp = false; return false
        }
        // Unknown readings break the streak only.
        if (front == null) { misses = 0; return false }
        if (front == false && trusted && !gaveUp) {
            misses++
            if (misses >= needMisses) {
                misses = 0
                // With defaults, misses two, four and six each ask for a retry; the eighth gives
                // up.
                if (tries >= maxTries) { gaveUp = true; return false }
                tries++
                return true
            }
        }
        return false
    }

    fun reset() { misses = 0 }
}
