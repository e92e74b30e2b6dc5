/*
 * Serves an idle playlist with image durations cut to one second and an unreadable picture put
 * before garden.png, then watches the big screen's window until hall, promo and garden appear in
 * that order. It then checks that the skip was logged and the screen line names the big screen,
 * and that a forced heartbeat reports idle manifest content on the big screen's display.
 */
package eu.lanlevik.monolith

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import eu.lanlevik.monolith.AppSteps.waitUntil
import eu.lanlevik.monolith.stubs.RobotHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Content on the big screen: the idle playlist in turn in a window of its own there, and the heartbeat's report. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, so an unreadable picture is skipped
class ContentBigScreenTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun idleImagesAndVideoInTurn() {
        val dir = AppSteps.copyContent(tmp)
        File(dir, "broken.png").writeText("не картинка")
        File(dir, "content.json").apply {
            // content.json is edited as plain text: every 8-second duration becomes 1 so the
            // playlist turns over quickly, and broken.png becomes its own item just before
            // garden.png.
            writeText(readText().replace("\"duration_s\": 8", "\"duration_s\": 1")
                .replace("{\"media\": \"garden.png\"", "{\"media\": \"broken.png\"}, {\"media\": \"garden.png\""))
        }
        AppSteps.withServer(dir) { server ->
            val service = AppSteps.startApp(server.baseUrl)
            val big = Displays.bigScreen(RobotHost.app)!!
            val shown = mutableListOf<String>()
            waitUntil("картинки и видео по очереди", 30_000) {
                val item = Core.frame?.item
                val v = (RobotHost.windows()[big.displayId]?.singleOrNull() as? ViewGroup)?.let { it.getChildAt(it.childCount - 1) }
                val name = item?.media?.url?.substringAfterLast('/')
                // A name is recorded only when the top child of the big screen's window matches
                // the item's kind (a video view for video, otherwise an image view) and differs
                // from the last name recorded, so one item held across many polls counts once.
                if (name != null && (if (item.media.isVideo) v is ContentVideoView else v is ImageView) && shown.lastOrNull() != name) shown += name
                shown.joinToString().contains("hall.png, promo.mp4, garden.png")
            }
            assertTrue(RobotHost.newLogLines().any { it.contains("не читается — пропускаю") })
            assertEquals(RobotHost.app.getString(R.string.screen_big, Displays.shortText(big)), service.screenLine())

            // Drawn as the big screen's compositor would; the window counts as shown once it drew an item.
            RobotHost.savePngs(tmp.root, "big")
            val before = server.lastBeat
            Core.heartbeat.beatNow()
            // Compared by identity: the wait ends when the server stores a new beat object.
            waitUntil("пульс") { server.lastBeat !== before }
            val beat = server.lastBeat!!
            assertEquals("idle", beat.getJSONObject("showing").getString("kind"))
            assertTrue(beat.getJSONObject("showing").getString("media") in Core.manifest!!.idle.map { it.media })
            assertEquals(true, beat.getJSONObject("display").getBoolean("big_screen"))
            assertEquals(big.displayId, beat.getJSONObject("display").getInt("target"))
            assertEquals(View.VISIBLE, AppSteps.view(R.id.shopper).visibility)
        }
    }
}
