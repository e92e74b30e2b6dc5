/*
 * Looks up displays through DisplayManager and picks a secondary one as the big screen, preferring
 * displays flagged as presentation. Lookup failures give null or false instead of throwing.
 * shortText formats a display for logs, for example id, name, size and a presentation marker.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display

object Displays {

    fun manager(ctx: Context): DisplayManager = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    fun bigScreen(ctx: Context): Display? = try {
        manager(ctx).displays
            .filter { it.displayId != Display.DEFAULT_DISPLAY && it.isValid }
            .sortedWith { a, b -> compareValues(isPresentation(b), isPresentation(a)) }
            .firstOrNull()
    } catch (e: Throwable) { null }

    fun main(ctx: Context): Display? = try {
        manager(ctx).getDisplay(Display.DEFAULT_DISPLAY)
    } catch (e: Throwable) { null }

    fun isPresentation(d: Display): Boolean = try {
        (d.flags and Display.FLAG_PRESENTATION) != 0
    } catch (e: Throwable) { false }

    /**
     * getRealSize gives the full display size, including areas taken by system decorations.
     */
    fun realSize(d: Display): Point = Point().also(d::getRealSize)

    fun shortText(d: Display): String {
        // If the size can't be read it shows "?" and the rest of the text is still built.
        val sz = try { realSize(d).let { "${it.x}x${it.y}" } } catch (t: Throwable) { "?" }
        return "id=${d.displayId} «${d.name}» $sz${if (isPresentation(d)) " [PRESENTATION]" else ""}"
    }
}
