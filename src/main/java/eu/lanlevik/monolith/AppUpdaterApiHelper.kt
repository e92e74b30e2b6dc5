/*
 * Holds constructors and setters for newer-SDK classes so those class references stay out of
 * callers, which check the SDK level before calling.
 */
package eu.lanlevik.monolith

import android.app.NotificationChannel
import android.view.SurfaceControl
import android.view.WindowManager

/**
 * Calls to APIs of newer SDK levels, kept apart from their callers; the callers check the
 * SDK level first.
 */
object AppUpdaterApiHelper {
    fun createChannel(id: String, name: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)

    fun createTransaction(): SurfaceControl.Transaction = SurfaceControl.Transaction()

    fun setCutoutMode(lp: WindowManager.LayoutParams, mode: Int) {
        // Sets how the window lays out around a display cutout.
        lp.layoutInDisplayCutoutMode = mode
    }
}
