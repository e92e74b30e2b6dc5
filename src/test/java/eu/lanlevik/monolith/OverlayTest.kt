/*
 * Starts the app against a local test server and checks one flow: the promo overlay service is
 * running, it posts a foreground notification on the app's channel with the app's title, a start
 * line reaches the log, and the shopper view in the main window comes to show a title from the
 * synced manifest.
 */
package eu.lanlevik.monolith

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import eu.lanlevik.monolith.AppSteps.logContains
import eu.lanlevik.monolith.AppSteps.mainWindow
import eu.lanlevik.monolith.AppSteps.texts
import eu.lanlevik.monolith.AppSteps.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class OverlayTest {
    /** The overlay window, the foreground notification, Core running and the head screen fed. */
    @Test
    fun overlayShowsMainWindowAsForegroundService() = AppSteps.withServer { server ->
        val service = AppSteps.startApp(server.baseUrl)
        assertTrue(PromoOverlayService.isRunning)
        val shopper = mainWindow().findViewById<View>(R.id.shopper)!!

        // Robolectric records the notification passed to the service's startForeground; its
        // channelId is looked up through NotificationManager so the check covers the channel's
        // visible name, not only its id.
        val n = shadowOf(service).lastForegroundNotification
        val nm = service.getSystemService(NotificationManager::class.java)!!
        assertEquals(service.getString(R.string.channel), nm.getNotificationChannel(n.channelId).name)
        assertEquals(service.getString(R.string.notif_title), n.extras.getString(Notification.EXTRA_TITLE))

        assertTrue(logContains("Monolith 1.0.8 (9) запущен"))
        // The synced manifest reaches the head screen through Core's listener.
        waitUntil("название на табло") { "Городской музей" in texts(shopper) }
    }
}
