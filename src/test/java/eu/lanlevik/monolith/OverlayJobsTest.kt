/*
 * Jobs 3, 12 and 13 through the app as it joins itself: the boot broadcast, the operator's menu,
 * the hand-offs to the robot's app and the overlay staying on top, against the stand-in server
 * and host. Each class starts the app once (Core is one per JVM).
 */
package eu.lanlevik.monolith

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import eu.lanlevik.monolith.AppSteps.advanceClock
import eu.lanlevik.monolith.AppSteps.mainWindows
import eu.lanlevik.monolith.AppSteps.openOperatorMenu
import eu.lanlevik.monolith.AppSteps.tap
import eu.lanlevik.monolith.AppSteps.text
import eu.lanlevik.monolith.stubs.RobotHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private fun log() = RobotHost.newLogLines().joinToString("\n")

private fun str(id: Int) = RobotHost.app.getString(id)

/** Installs [pkg] with a launcher activity, or removes it. */
private fun install(pkg: String, on: Boolean = true) {
    val c = ComponentName(pkg, "$pkg.Main")
    val pm = shadowOf(RobotHost.app.packageManager)
    if (!on) return pm.clearIntentFilterForActivity(c).also { pm.removePackage(pkg) }
    pm.addActivityIfNotPresent(c)
    pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

private fun launched() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.packageName

/** A /proc in which the robot app runs with [score] as its oom_score_adj (null: it does not run). */
private fun fakeProc(dir: File, score: Int?): File {
    dir.deleteRecursively()
    File(dir, "4242").mkdirs()
    File(dir, "4242/cmdline").writeText((if (score == null) "com.other" else PromoOverlayService.DINERBOT_PACKAGE) + "\u0000--x")
    File(dir, "4242/oom_score_adj").writeText("${score ?: 0}\n")
    return dir
}

@RunWith(RobolectricTestRunner::class)
class AutostartTest {
    @Test
    fun bootOpensQuitClosesCountdownReopens() = AppSteps.withServer { server ->
        Core.prefs.closedByOperator = true
        AppSteps.prepareApp(server.baseUrl)
        RobotHost.run(300)
        RobotHost.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RobotHost.app.packageName))
        RobotHost.run(200)
        assertFalse(Core.prefs.closedByOperator)
        assertTrue(mainWindows().isEmpty())
        advanceClock(8_000)
        assertTrue(log(), PromoOverlayService.isRunning)
        assertEquals(1, mainWindows().size)

        openOperatorMenu()
        tap(R.id.btnQuit)
        tap(R.id.btnYes)
        RobotHost.run(200)
        assertTrue(mainWindows().isEmpty())
        assertTrue(Core.prefs.closedByOperator)
        assertTrue(log().contains("закрыт оператором — откроется сам через 15 мин"))
        advanceClock(Reopen.AUTO_REOPEN_MS - 1_000)
        assertTrue(mainWindows().isEmpty())
        advanceClock(1_000)
        assertEquals(1, mainWindows().size)
        assertFalse(Core.prefs.closedByOperator)
        assertTrue(log().contains("открываю снова"))

        // Autostart off: neither the countdown nor a boot opens it again.
        Core.prefs.autostart = false
        openOperatorMenu()
        tap(R.id.btnQuit)
        tap(R.id.btnYes)
        advanceClock(Reopen.AUTO_REOPEN_MS * 2)
        RobotHost.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RobotHost.app.packageName))
        advanceClock(10_000)
        assertTrue(mainWindows().isEmpty())
        assertFalse(PromoOverlayService.isRunning)
    }
}

@RunWith(RobolectricTestRunner::class)
class HandOffTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun peekChargeMapsStepAsideAndComeBack() = AppSteps.withServer { server ->
        val proc = tmp.newFolder("proc")
        PromoOverlayService.proc = fakeProc(proc, null)
        Core.prefs.dinerbotFrontSeen = true
        install(PromoOverlayService.DINERBOT_PACKAGE)
        AppSteps.startApp(server.baseUrl)
        RobotHost.run(300)
        val holder = mainWindows().single()

        // Peek: the window goes, the bubble stands over the robot app, and the session's end brings it back.
        openOperatorMenu()
        tap(R.id.btnPeek)
        assertEquals(PromoOverlayService.DINERBOT_PACKAGE, launched())
        assertEquals(str(R.string.bubble), (mainWindows().single() as TextView).text)
        advanceClock(30_000)
        assertEquals(listOf(holder), mainWindows())

        // Charge while a tour runs: the tour stops first; «Готово» brings the window back.
        server.startTour()
        advanceClock(31_000)
        assertTrue(RobotHost.service(PromoOverlayService::class.java)!!.tour!!.isRunning())
        openOperatorMenu()
        tap(R.id.btnCharge)
        tap(R.id.btnYes)
        RobotHost.run(500)
        assertTrue(log().contains("сначала останавливаю тур"))
        assertFalse(server.tourStatus().getBoolean("running"))
        assertEquals(PromoOverlayService.DINERBOT_PACKAGE, launched())
        assertFalse(holder in mainWindows())
        mainWindows().flatMap(AppSteps::allViews).first { it is TextView && it.text == str(R.string.btn_charge_done) }.performClick()
        RobotHost.run(100)
        assertEquals(listOf(holder), mainWindows())

        // Missing programs are told and the window stays.
        install(PromoOverlayService.DINERBOT_PACKAGE, on = false)
        openOperatorMenu()
        tap(R.id.btnPeek)
        assertEquals(str(R.string.dinerbot_missing), text(R.id.toast))
        tap(R.id.btnMaps)
        tap(R.id.btnYes)
        assertEquals(str(R.string.maps_missing), text(R.id.toast))
        assertEquals(listOf(holder), mainWindows())
        assertEquals(null, launched())

        // Maps until backFromMaps; the robot app is put back under the window.
        install(PromoOverlayService.DINERBOT_PACKAGE)
        install(PromoOverlayService.MAPS_PACKAGE)
        tap(R.id.btnMaps)
        tap(R.id.btnYes)
        assertEquals(PromoOverlayService.MAPS_PACKAGE, launched())
        assertTrue(PromoOverlayService.mapsOpen)
        assertFalse(holder in mainWindows())
        PromoOverlayService.backFromMaps("кабинет")
        RobotHost.run(100)
        assertFalse(PromoOverlayService.mapsOpen)
        assertEquals(PromoOverlayService.DINERBOT_PACKAGE, launched())
        assertEquals(listOf(holder), mainWindows())

        // Then a quiet minute: the robot app out of front is let be, and only afterwards raised.
        fakeProc(proc, 700)
        log()
        advanceClock(55_000)
        assertFalse(log().contains("не на переднем плане"))
        repeat(5) { advanceClock(2_000) }
        assertTrue(log().contains("не на переднем плане"))
    }
}

@RunWith(RobolectricTestRunner::class)
class StayOnTopTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun robotAppOutOfFrontRaisesTheWindowThenGivesUp() = AppSteps.withServer { server ->
        // Seen in front on an earlier run, so trusted from the start; now it sits in the background.
        Core.prefs.dinerbotFrontSeen = true
        PromoOverlayService.proc = fakeProc(tmp.newFolder("proc"), 700)
        install(PromoOverlayService.DINERBOT_PACKAGE)
        AppSteps.startApp(server.baseUrl)
        RobotHost.run(300)
        val holder = mainWindows().single()
        var attached = 0
        holder.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { attached++ }
            override fun onViewDetachedFromWindow(v: View) {}
        })
        // The operator's open pad holds the window's swap back until it closes.
        tap(R.id.btnGear)
        log()
        repeat(3) { advanceClock(2_000) }
        assertTrue(log().contains("не на переднем плане — возвращаю его"))
        assertEquals(PromoOverlayService.DINERBOT_PACKAGE, launched())
        assertEquals(0, attached)
        tap(R.id.kCancel)
        RobotHost.run(100)
        // Added again above a cover that stands in for it, which goes once the window is back.
        assertTrue(mainWindows().first() is RaiseCover)
        assertEquals(holder, mainWindows().last())
        assertEquals(1, attached)
        advanceClock(2_000)
        assertTrue(log().contains("Monolith снова поверх всех окон"))
        assertEquals(listOf(holder), mainWindows())

        // It keeps leaving the front: two more raises, then FrontWatch gives up and says so.
        var rest = ""
        repeat(12) { if ("раз за разом уходит с переднего плана" !in rest) { advanceClock(2_000); rest += log() } }
        assertTrue(rest, "раз за разом уходит с переднего плана" in rest)
        assertEquals(rest, 2, Regex("— возвращаю его").findAll(rest).count())
        assertEquals(str(R.string.dinerbot_loop), text(R.id.toast))
        assertEquals(listOf(holder), mainWindows())
    }
}
