package eu.lanlevik.monolith

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Robolectric

/** Starts Monolith as stubs/Start does, for the head screen and content tests, and waits on it. */
object ScreenRun {
    fun start(content: File, target: String = "auto"): Pair<StandInServer, PromoOverlayService> {
        val server = StandInServer(content, log = {}).start()
        server.timing = StandInServer.Timing(startMs = 1_000, driveMs = 4_000, dwellMs = 6_000)
        RobotHost.prepare()
        Core.prefs.server = server.baseUrl
        Core.prefs.displayTarget = target
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup()
        if (kiosk.get().isFinishing) kiosk.pause().stop().destroy()
        until("служба открыла окно") { PromoOverlayService.isRunning }
        return server to RobotHost.service(PromoOverlayService::class.java)!!
    }

    fun until(what: String, ms: Long = 20_000, ok: () -> Boolean) {
        var left = ms
        while (!ok()) {
            if (left <= 0) fail("не дождались: $what\n" + RobotHost.newLogLines().joinToString("\n"))
            RobotHost.run(100)
            left -= 100
        }
    }

    /** Texts of the visible TextViews under [v]. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun two(b: Bilingual?): String = listOfNotNull(b?.main, b?.second).joinToString("\n")
}
