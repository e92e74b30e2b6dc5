package eu.lanlevik.monolith

import android.view.View
import android.view.ViewGroup
import eu.lanlevik.monolith.AppSteps.openOperatorMenu
import eu.lanlevik.monolith.AppSteps.tap
import eu.lanlevik.monolith.AppSteps.text
import eu.lanlevik.monolith.AppSteps.view
import eu.lanlevik.monolith.AppSteps.waitUntil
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The tour from the operator menu against the stand-in server, as the service joins it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class TourJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private val log = ArrayList<String>()
    private val said: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The app's log lines so far that hold [part]. */
    private fun lines(part: String): List<String> {
        log += RobotHost.newLogLines()
        return log.filter { part in it }
    }

    @Test
    fun startArriveStopHome() {
        val dir = AppSteps.copyContent(tmp)
        File(dir, "content.json").run { writeText(readText().replace("\"phrase_gap_s\": 10", "\"phrase_gap_s\": 5")) }
        AppSteps.withServer(dir, log = { said += it }) { server ->
            // A clip plays about 4 s here (RobotHost's media info), so a phrase lasts ~9 s: 21 s of driving hold two.
            server.timing = StandInServer.Timing(startMs = 1_000, driveMs = 20_000, dwellMs = 30_000)
            Core.prefs.announceDelaySec = 1
            Core.prefs.announceVolume = 50
            AppSteps.startApp(server.baseUrl)
            waitUntil("sync") { lines("Синхронизация: версия 1 готова").isNotEmpty() }
            val head = AppSteps.allViews(view(R.id.shopper)).first { it is StepsView }
            assertEquals(View.GONE, head.visibility)

            // One clip is gone from the synced ones: the tour downloads it.
            Core.store.clipFile(Core.manifest!!.clip("s-entrance", "de")!!).delete()

            // Menu: Start -> all languages -> Go.
            openOperatorMenu()
            tap(R.id.btnStart)
            (view(R.id.langButtons) as ViewGroup).getChildAt(0).performClick()
            tap(R.id.btnGo)
            waitUntil("start", 3_000) { said.any { it.startsWith("тур: старт") } }
            assertTrue(said.contains("тур: старт, 3 остановки, языки ru, de"))
            RobotHost.run(500)
            // The toast and the menu's tour line say what the server answered.
            assertEquals("Тур начинается", text(R.id.toast))
            assertTrue(text(R.id.tourStatus) in setOf("Тур начинается", "Еду к остановке 1 из 3"))
            assertEquals(View.VISIBLE, head.visibility)

            // Phrases while driving, with the manifest's 5 s gap: two before the first stop.
            waitUntil("arrival", 25_000) { lines("Тур: остановка 1 из 3 — объявление").isNotEmpty() }
            assertEquals(2, lines("Тур: фраза в пути follow-me (ru, de)").size)
            assertEquals(listOf("Тур: остановка 1 из 3 — объявление s-entrance (ru, de) через 1 с"),
                lines("Тур: остановка 1 из 3").map { it.substringAfter(": ") })
            waitUntil("announcement", 10_000) { lines("Тур: объявление de/s-entrance играет").isNotEmpty() }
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
            RobotHost.run(500)
            assertEquals("Тур не запущен: Тур уже идёт", text(R.id.toast))

            tap(R.id.btnStopTour)
            RobotHost.run(500)
            assertEquals("Тур остановлен", text(R.id.toast))
            assertEquals("тур: остановлен", said.last { it.startsWith("тур: остановлен") })
            RobotHost.run(1_000)
            assertEquals("Тур остановлен", text(R.id.tourStatus))
            assertEquals(View.GONE, head.visibility)

            tap(R.id.btnHome)
            tap(R.id.btnYes)
            RobotHost.run(500)
            assertEquals("Тур остановлен\nРобот едет домой", text(R.id.toast))
        }
    }
}
