/*
 * Runs a tour with short timing and compares the head screen with the model HeadScreen.decide
 * builds from the manifest, the tour's last status and the run's languages. It checks the idle
 * route board, then the driving board with de leading, the next stop, steps and the Stop word,
 * then the first stop's texts in run order with a center-cropped image.
 */
package eu.lanlevik.monolith

import android.view.View
import android.widget.Button
import android.widget.ImageView
import eu.lanlevik.monolith.AppSteps.allViews
import eu.lanlevik.monolith.AppSteps.texts
import eu.lanlevik.monolith.AppSteps.view
import eu.lanlevik.monolith.AppSteps.waitUntil
import eu.lanlevik.monolith.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The running service's head screen in its three modes, each the model HeadScreen.decide gives. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class HeadScreenTest {
    @Test
    fun idleDrivingAndAtStop() = AppSteps.withServer { server ->
        server.timing = StandInServer.Timing(startMs = 1_000, driveMs = 4_000, dwellMs = 6_000)
        val service = AppSteps.startApp(server.baseUrl)
        val head = view(R.id.shopper) as HeadScreenView
        val btnStop = view(R.id.btnStop) as Button
        // Rebuilt from live state on every call; a stop counts as arrived only while the last
        // status is at_stop, found by its announcement.
        fun model(): HeadModel {
            val st = service.tour!!.last
            val arrived = Core.manifest?.stop(st?.stopAnnouncement)?.takeIf { st?.state == "at_stop" }
            return HeadScreen.decide(Core.manifest, arrived, st, service.runLanguages().orEmpty(), "Монолит")
        }
        // True when every given bilingual shows among the visible texts as its lines joined by a
        // newline; a null entry is looked for as an empty text.
        fun shows(vararg b: Bilingual?) = texts(head).containsAll(b.map(::two))

        // Idle: brand, tagline, welcome and the whole route in the manifest's ru and de.
        waitUntil("табло с маршрутом") { Core.manifest != null && shows(model().words.today) }
        var m = model()
        assertEquals(HeadMode.IDLE, m.mode)
        assertEquals("Добро пожаловать!\nHerzlich willkommen!", two(m.words.welcome))
        assertTrue(texts(head).containsAll(listOf("Городской музей", "Экскурсия с роботом\nFührung mit dem Roboter")))
        assertTrue(shows(m.words.welcome, m.words.today))
        // The whole route is one text, with a line per stop: number, two spaces, then the
        // bilingual title.
        val route = texts(head).first { it.startsWith("1  ") }
        m.route.forEach { assertTrue(route, route.contains("${it.number}  ${two(it.title)}")) }
        assertEquals(View.GONE, btnStop.visibility)

        // Driving: the run's languages lead (de first), next stop card, steps and the Stop button's word.
        service.startTour(listOf("de", "ru"))
        waitUntil("табло в пути") { model().mode == HeadMode.DRIVING && shows(model().words.next) }
        m = model()
        assertEquals("Nächster Halt\nСледующая остановка", two(m.words.next))
        assertTrue(texts(head).contains("${m.focus!!.number}  ${two(m.focus!!.title)}"))
        val steps = allViews(head).first { it.javaClass.simpleName == "StepsView" }
        assertEquals(View.VISIBLE, steps.visibility)
        assertTrue(m.steps.isNotEmpty())
        // The Stop button shows only once the tour is driving, and its label is the model's stop
        // word.
        waitUntil("кнопка Стоп") { btnStop.visibility == View.VISIBLE }
        assertEquals("STOPP", m.words.stop)
        assertEquals(m.words.stop, btnStop.text.toString())

        // At the first stop: the taste words, the stop card with its image and the stop's texts.
        waitUntil("табло на остановке") { model().mode == HeadMode.AT_STOP && shows(model().words.taste) }
        m = model()
        // With de leading, the first stop's line puts the German title above the Russian one.
        assertEquals("1  Eingang\nВход", texts(head).first { it.startsWith("1  ") })
        assertTrue(texts(head).containsAll(m.texts.map { "${it.lang.uppercase()}  ${it.text}" }))
        assertEquals(listOf("de", "ru"), m.texts.map { it.lang })
        // The image may come after the texts, so it is awaited: a shown, center-cropped ImageView
        // that has a drawable.
        waitUntil("картинка остановки") {
            allViews(head).any { it is ImageView && it.scaleType == ImageView.ScaleType.CENTER_CROP && it.isShown && it.drawable != null }
        }
    }

    /**
     * Joins main and second with a newline, dropping whichever is null; an all-null input gives an
     * empty string.
     */
    private fun two(b: Bilingual?): String = listOfNotNull(b?.main, b?.second).joinToString("\n")
}
