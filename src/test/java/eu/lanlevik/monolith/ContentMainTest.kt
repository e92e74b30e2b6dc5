package eu.lanlevik.monolith

import android.view.View
import android.view.ViewGroup
import eu.lanlevik.monolith.AppSteps.view
import eu.lanlevik.monolith.AppSteps.waitUntil
import eu.lanlevik.monolith.stubs.RobotHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager

/** Content on the main display: target "0" takes the head screen's place; "1" moves it, and waits without a big screen. */
@RunWith(RobolectricTestRunner::class)
class ContentMainTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun mainDisplayThenBigScreenThenWaiting() = AppSteps.withServer { server ->
        Core.prefs.displayTarget = "0"
        val service = AppSteps.startApp(server.baseUrl)
        val app = RobotHost.app
        val host = view(R.id.contentHost) as ViewGroup
        val shopper = view(R.id.shopper)
        val big = Displays.bigScreen(app)!!.displayId
        waitUntil("контент на основном экране") { Core.frame?.kind == SceneKind.IDLE && host.childCount > 0 }
        assertEquals(View.VISIBLE, host.visibility)
        assertEquals(View.GONE, shopper.visibility)
        assertEquals(0, Core.contentDisplay)
        assertEquals(true, RobotHost.windows()[big].isNullOrEmpty())
        assertEquals(app.getString(R.string.screen_main, Displays.shortText(Displays.main(app)!!)), service.screenLine())

        // The operator saves "1": the content moves to the big screen, the head screen comes back.
        Core.prefs.displayTarget = "1"
        service.settingsSaved(true)
        waitUntil("контент на большом экране") { (RobotHost.windows()[big]?.singleOrNull() as? ViewGroup)?.childCount == 1 }
        RobotHost.savePngs(tmp.root, "big") // drawn as the big screen's compositor would
        assertEquals(true, Core.bigScreenShown)
        assertEquals(View.GONE, host.visibility)
        assertEquals(View.VISIBLE, shopper.visibility)
        assertEquals(big, Core.contentDisplay)

        // The big screen goes away: nothing shows until it is back.
        ShadowDisplayManager.removeDisplay(big)
        waitUntil("ждём большой экран") { service.screenLine() == app.getString(R.string.screen_waiting) }
        assertEquals(SceneKind.NONE, Core.frame!!.kind)
        assertNull(Core.contentDisplay)
        assertFalse(Core.bigScreenShown)
        assertEquals(View.VISIBLE, shopper.visibility)
    }
}
