package eu.lanlevik.monolith

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import eu.lanlevik.monolith.ScreenRun.texts
import eu.lanlevik.monolith.ScreenRun.two
import eu.lanlevik.monolith.ScreenRun.until
import eu.lanlevik.monolith.stubs.RobotHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 9: the running service's head screen in its three modes, each the model HeadScreen.decide gives. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class HeadScreenTest {
    @Test
    fun idleDrivingAndAtStop() {
        val (server, service) = ScreenRun.start(File("stubs/content"))
        try {
            val root = RobotHost.windows()[0]!!.first { it.findViewById<View>(R.id.shopper) != null }
            val head = root.findViewById<HeadScreenView>(R.id.shopper)!!
            val btnStop = root.findViewById<Button>(R.id.btnStop)!!
            fun model(): HeadModel {
                val st = service.tour!!.last
                val arrived = Core.manifest?.stop(st?.stopAnnouncement)?.takeIf { st?.state == "at_stop" }
                return HeadScreen.decide(Core.manifest, arrived, st, service.runLanguages().orEmpty(), "Монолит")
            }
            fun shows(vararg b: Bilingual?) = texts(head).containsAll(b.map(::two))

            // Idle: brand, tagline, welcome and the whole route in the manifest's ru and de.
            until("табло с маршрутом") { Core.manifest != null && shows(model().words.today) }
            var m = model()
            assertEquals(HeadMode.IDLE, m.mode)
            assertEquals("Добро пожаловать!\nHerzlich willkommen!", two(m.words.welcome))
            assertTrue(texts(head).containsAll(listOf("Городской музей", "Экскурсия с роботом\nFührung mit dem Roboter")))
            assertTrue(shows(m.words.welcome, m.words.today))
            val route = texts(head).first { it.startsWith("1  ") }
            m.route.forEach { assertTrue(route, route.contains("${it.number}  ${two(it.title)}")) }
            assertEquals(View.GONE, btnStop.visibility)

            // Driving: the run's languages lead (de first), next stop card, steps and the Stop button's word.
            service.startTour(listOf("de", "ru"))
            until("табло в пути") { model().mode == HeadMode.DRIVING && shows(model().words.next) }
            m = model()
            assertEquals("Nächster Halt\nСледующая остановка", two(m.words.next))
            assertTrue(texts(head).contains("${m.focus!!.number}  ${two(m.focus!!.title)}"))
            val steps = all(head).first { it.javaClass.simpleName == "StepsView" }
            assertEquals(View.VISIBLE, steps.visibility)
            assertTrue(m.steps.isNotEmpty())
            until("кнопка Стоп") { btnStop.visibility == View.VISIBLE }
            assertEquals("STOPP", m.words.stop)
            assertEquals(m.words.stop, btnStop.text.toString())

            // At the first stop: the taste words, the stop card with its image and the stop's texts.
            until("табло на остановке") { model().mode == HeadMode.AT_STOP && shows(model().words.taste) }
            m = model()
            assertEquals("1  Eingang\nВход", texts(head).first { it.startsWith("1  ") })
            assertTrue(texts(head).containsAll(m.texts.map { "${it.lang.uppercase()}  ${it.text}" }))
            assertEquals(listOf("de", "ru"), m.texts.map { it.lang })
            until("картинка остановки") {
                all(head).any { it is ImageView && it.scaleType == ImageView.ScaleType.CENTER_CROP && it.isShown && it.drawable != null }
            }
        } finally {
            server.stop()
        }
    }

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
