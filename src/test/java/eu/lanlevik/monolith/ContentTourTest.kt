/*
 * Starts a tour with short timing and watches the big screen's top view: while driving, the frame
 * is promo.mp4 in a looping video view, and at the first stop it is the stop's image in an image
 * view.
 */
package eu.lanlevik.monolith

import android.view.ViewGroup
import android.widget.ImageView
import eu.lanlevik.monolith.AppSteps.waitUntil
import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Content during a tour: the driving playlist plays while the robot drives, the stop's media on arrival. */
@RunWith(RobolectricTestRunner::class)
class ContentTourTest {
    @Test
    fun drivingPlaylistThenStopMedia() = AppSteps.withServer { server ->
        server.timing = StandInServer.Timing(startMs = 1_000, driveMs = 4_000, dwellMs = 6_000)
        val service = AppSteps.startApp(server.baseUrl)
        val big = Displays.bigScreen(RobotHost.app)!!.displayId
        // The last child of the big screen's single window is the view taken as showing the frame;
        // it is null while there is no single window.
        fun shown() = (RobotHost.windows()[big]?.singleOrNull() as? ViewGroup)?.let { it.getChildAt(it.childCount - 1) }
        fun file() = Core.frame?.item?.media?.url?.substringAfterLast('/')
        waitUntil("контент в покое") { Core.frame?.kind == SceneKind.IDLE }
        service.startTour(listOf("ru"))
        waitUntil("видео в пути") { Core.frame?.kind == SceneKind.DRIVING && shown() is ContentVideoView }
        assertEquals("promo.mp4", file())
        assertTrue(Core.frame!!.item!!.loop) // alone in its playlist, the video loops
        waitUntil("картинка остановки") { Core.frame?.kind == SceneKind.STOP && shown() is ImageView }
        assertEquals("s-entrance", Core.frame!!.stop!!.id)
        assertEquals("hall.png", file())
    }
}
