/*
 * A one-shot pre-draw hook that unregisters itself just before the next frame draws. It then tells
 * the raise run's timeline that the hold for one display has been applied, but only if that run is
 * still current.
 */
package eu.lanlevik.monolith

import android.view.View
import android.view.ViewTreeObserver

/** One-shot pre-draw listener: on the next frame it detaches itself and, if
 *  [run] is still the service's current raise run, reports the hold for
 *  [display] as applied on the run's timeline. */
internal class WatchRelayoutPreDraw(
    private val root: View,
    private val service: PromoOverlayService,
    private val run: PromoOverlayService.RaiseRun,
    private val display: Int,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Detach after the first pre-draw.
        val observer = root.viewTreeObserver
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(this)
        }
        // Identity comparison: a listener left over from a replaced run reports nothing.
        if (service.raiseRun === run) run.timeline?.holdApplied(display)
        return true
    }
}
