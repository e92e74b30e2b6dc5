package eu.lanlevik.monolith

import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 8: the tour from the operator menu against the stand-in server, as the service joins it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class TourJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private val log = ArrayList<String>()
    private val said: MutableList<String> = Collections.synchronizedList(ArrayList())

    private fun run(ms: Long) {
        RobotHost.run(ms)
        log += RobotHost.newLogLines()
    }

    private fun until(ms: Long, what: String, ok: () -> Boolean) {
        var left = ms
        while (!ok() && left > 0) { run(200); left -= 200 }
        assertTrue("$what\n${log.joinToString("\n")}", ok())
    }

    private fun view(id: Int): View = RobotHost.windows()[Display.DEFAULT_DISPLAY]!!.firstNotNullOf { it.findViewById<View>(id) }
    private fun tap(id: Int) { view(id).performClick(); run(300) }
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun lines(part: String) = log.filter { part in it }
    private fun steps(v: View): View? = if (v is StepsView) v else (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { steps(g.getChildAt(it)) } }

    @Test
    fun startArriveStopHome() {
        val dir = tmp.newFolder()
        File("stubs/content").copyRecursively(dir)
        File(dir, "content.json").run { writeText(readText().replace("\"phrase_gap_s\": 10", "\"phrase_gap_s\": 5")) }
        val server = StandInServer(dir, log = { said += it }).start()
        // A clip plays about 4 s here (RobotHost's media info), so a phrase lasts ~9 s: 21 s of driving hold two.
        server.timing = StandInServer.Timing(startMs = 1_000, driveMs = 20_000, dwellMs = 30_000)
        try {
            RobotHost.prepare()
            Core.prefs.server = server.baseUrl
            Core.prefs.announceDelaySec = 1
            Core.prefs.announceVolume = 50
            val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup()
            if (kiosk.get().isFinishing) kiosk.pause().stop().destroy()
            until(20_000, "sync") { lines("Синхронизация: версия 1 готова").isNotEmpty() }
            val head = steps(view(R.id.shopper))!!
            assertEquals(View.GONE, head.visibility)

            // One clip is gone from the synced ones: the tour downloads it.
            Core.store.clipFile(Core.manifest!!.clip("s-entrance", "de")!!).delete()

            // Menu: Start -> all languages -> Go.
            tap(R.id.btnGear)
            repeat(4) { tap(R.id.k0) }
            tap(R.id.btnStart)
            (view(R.id.langButtons) as ViewGroup).getChildAt(0).performClick()
            tap(R.id.btnGo)
            until(3_000, "start") { said.any { it.startsWith("тур: старт") } }
            assertTrue(said.contains("тур: старт, 3 остановки, языки ru, de"))
            run(500)
            // The toast and the menu's tour line say what the server answered.
            assertEquals("Тур начинается", text(R.id.toast))
            assertTrue(text(R.id.tourStatus) in setOf("Тур начинается", "Еду к остановке 1 из 3"))
            assertEquals(View.VISIBLE, head.visibility)

            // Phrases while driving, with the manifest's 5 s gap: two before the first stop.
            until(25_000, "arrival") { lines("Тур: остановка 1 из 3 — объявление").isNotEmpty() }
            assertEquals(2, lines("Тур: фраза в пути follow-me (ru, de)").size)
            assertEquals(listOf("Тур: остановка 1 из 3 — объявление s-entrance (ru, de) через 1 с"),
                lines("Тур: остановка 1 из 3").map { it.substringAfter(": ") })
            until(10_000, "announcement") { lines("Тур: объявление de/s-entrance играет").isNotEmpty() }
            for (lang in listOf("ru", "de")) {
                assertTrue(lines("Звук (объявление $lang/s-entrance)").single().endsWith("→ 8/15 (объявления 50 %)"))
                assertEquals(1, lines("Тур: объявление $lang/s-entrance играет").size)
            }
            assertEquals(listOf("Тур: объявления не из синхронизации скачаны: 1 из 1"),
                lines("не из синхронизации").map { it.substringAfter(": ") })

            // A second start while the tour runs is refused by the server.
            tap(R.id.btnStart)
            (view(R.id.langButtons) as ViewGroup).getChildAt(1).performClick()
            tap(R.id.btnGo)
            run(500)
            assertEquals("Тур не запущен: Тур уже идёт", text(R.id.toast))

            tap(R.id.btnStopTour)
            run(500)
            assertEquals("Тур остановлен", text(R.id.toast))
            assertEquals("тур: остановлен", said.last { it.startsWith("тур: остановлен") })
            run(1_000)
            assertEquals("Тур остановлен", text(R.id.tourStatus))
            assertEquals(View.GONE, head.visibility)

            tap(R.id.btnHome)
            tap(R.id.btnYes)
            run(500)
            assertEquals("Тур остановлен\nРобот едет домой", text(R.id.toast))
        } finally {
            server.stop()
        }
    }
}
