package eu.lanlevik.monolith

import android.app.Notification
import android.app.NotificationManager
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class OverlayTest {
    /** Job 2: the overlay window, the foreground notification, Core running and the head screen fed. */
    @Test
    fun overlayShowsMainWindowAsForegroundService() {
        val server = StandInServer(File("stubs/content")).start()
        try {
            RobotHost.prepare()
            Core.prefs.server = server.baseUrl
            Robolectric.buildActivity(KioskActivity::class.java).setup()
            RobotHost.run(1_000)
            val service = RobotHost.service(PromoOverlayService::class.java)!!
            assertTrue(PromoOverlayService.isRunning)
            val root = RobotHost.windows()[Display.DEFAULT_DISPLAY]!!
                .mapNotNull { (it as? ViewGroup)?.getChildAt(0) }.single { it.id == R.id.root }

            val n = shadowOf(service).lastForegroundNotification
            val nm = service.getSystemService(NotificationManager::class.java)!!
            assertEquals(service.getString(R.string.channel), nm.getNotificationChannel(n.channelId).name)
            assertEquals(service.getString(R.string.notif_title), n.extras.getString(Notification.EXTRA_TITLE))

            assertTrue(Core.log.lines().any { "Monolith 1.0.8 (9) запущен" in it })
            // The synced manifest reaches the head screen through Core's listener.
            val brand = "Городской музей"
            val shopper = root.findViewById<View>(R.id.shopper)!!
            var left = 10_000L
            while (brand !in texts(shopper) && left > 0) { RobotHost.run(200); left -= 200 }
            assertTrue(brand in texts(shopper))
        } finally {
            server.stop()
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
