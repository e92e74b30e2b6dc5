/*
 * Picks the display for the content from the display target setting and the displays there are.
 * "auto" takes the big screen when one is present and the main display otherwise, "1" takes only
 * the big screen and waits while there is none, "0" always takes the main display.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.view.Display

object DisplayPlan {

    /** Значения настройки экрана: автоматически, основной (0), большой (1). */
    val TARGETS = listOf("auto", "0", "1")

    /** Where the content goes: the big screen, the main display, or nowhere until a big screen comes. */
    enum class Place { BIG, MAIN, WAITING }

    /** A decided place with its display; display is null for WAITING or when it can't be read. */
    class Pick(val place: Place, val display: Display?)

    /** The rule alone. Example: target "1" without a big screen gives WAITING, "auto" gives MAIN. */
    fun place(target: String, bigPresent: Boolean): Place = when {
        target == "0" -> Place.MAIN
        bigPresent -> Place.BIG
        target == "1" -> Place.WAITING
        else -> Place.MAIN
    }

    /** The content display now, for [target] and the displays [Displays] finds. */
    fun pick(ctx: Context, target: String = Core.prefs.displayTarget): Pick {
        val big = Displays.bigScreen(ctx)
        return when (val p = place(target, big != null)) {
            Place.BIG -> Pick(p, big)
            Place.MAIN -> Pick(p, Displays.main(ctx))
            Place.WAITING -> Pick(p, null)
        }
    }
}
