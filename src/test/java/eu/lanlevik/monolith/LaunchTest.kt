/*
 * Drives KioskActivity through its overlay-permission flow under Robolectric. With drawing over
 * other apps denied, it shows the need-overlay text and keeps the lab button hidden. Its primary
 * button sends the overlay-permission settings screen for this package. If no activity can take
 * that intent, it shows the settings-missing text instead. Once the permission is granted, a pause
 * and resume make it finish and start PromoOverlayService.
 */
package eu.lanlevik.monolith

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import eu.lanlevik.monolith.databinding.ActivityKioskBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /** Without the permission the launcher asks for it; back with it, it opens the overlay and finishes. */
    @Test
    fun launcherAsksForThePermissionThenOpensTheOverlay() {
        val app = RuntimeEnvironment.getApplication()
        // Set before setup() so the activity's first check already sees the permission denied.
        ShadowSettings.setCanDrawOverlays(false)
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup()
        val a = kiosk.get()
        // Binds to the first child of the content view, which is the inflated kiosk layout.
        val k = ActivityKioskBinding.bind(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        val message = k.message
        assertEquals(app.getString(R.string.kiosk_need_overlay), message.text.toString())
        // The lab is not installed, so its button stays hidden.
        assertEquals(View.GONE, k.btnSecondary.visibility)

        k.btnPrimary.performClick()
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, sent.action)
        assertEquals("package:eu.lanlevik.monolith", sent.dataString)

        // A device without that screen: the launcher says so.
        shadowOf(app).checkActivities(true)
        k.btnPrimary.performClick()
        assertEquals(app.getString(R.string.kiosk_settings_missing), message.text.toString())

        ShadowSettings.setCanDrawOverlays(true)
        // The permission is read again on resume, so the cycle alone triggers finishing and
        // starting the overlay service.
        kiosk.pause().resume()
        assertTrue(a.isFinishing)
        assertEquals(PromoOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
