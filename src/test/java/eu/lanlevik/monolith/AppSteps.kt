package eu.lanlevik.monolith

import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Steps the job tests share: the app started as stubs/Start does it, waits, and the user's taps on MainWindow. */
object AppSteps {
    /** A copy of stubs/content that a test may change. */
    fun copyContent(tmp: TemporaryFolder): File = tmp.newFolder().also { File("stubs/content").copyRecursively(it) }

    /** Runs [test] against a stand-in server that serves [content], and stops the server afterwards. */
    fun withServer(content: File = File("stubs/content"), log: (String) -> Unit = {}, test: (StandInServer) -> Unit) {
        val server = StandInServer(content, log = log).start()
        try {
            test(server)
        } finally {
            server.stop()
        }
    }

    /** The host made ready and the app pointed at [server], as stubs/Start does it before it opens the launcher. */
    fun prepareApp(server: String) {
        RobotHost.prepare()
        Core.prefs.server = server
    }

    /** The start as stubs/Start does it, launcher and all; gives the overlay service once it has opened its window. */
    fun startApp(server: String): PromoOverlayService {
        prepareApp(server)
        openLauncher()
        waitUntil("служба открыла окно") { PromoOverlayService.isRunning }
        return RobotHost.service(PromoOverlayService::class.java)!!
    }

    /** The launcher, as a tap on the app's icon opens it; destroyed once it has finished. */
    fun openLauncher() {
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup()
        if (kiosk.get().isFinishing) kiosk.pause().stop().destroy()
    }

    /** Lets time pass until [condition] holds; fails the test, with the app's new log lines, after [ms]. */
    fun waitUntil(what: String = "", ms: Long = 20_000, condition: () -> Boolean) {
        var left = ms
        while (!condition()) {
            if (left <= 0) fail("не дождались: $what\n" + RobotHost.newLogLines().joinToString("\n"))
            RobotHost.run(100)
            left -= 100
        }
    }

    /** [ms] on the main looper's clock at once, then a little real time for the app's threads and services. */
    fun advanceClock(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        RobotHost.run(200)
    }

    fun logContains(text: String): Boolean = Core.log.lines().any { text in it }

    fun mainWindows(): List<View> = RobotHost.windows()[Display.DEFAULT_DISPLAY].orEmpty()

    /** The window that holds MainWindow's root. */
    fun mainWindow(): ViewGroup = mainWindows().single { (it as? ViewGroup)?.getChildAt(0)?.id == R.id.root } as ViewGroup

    fun view(id: Int): View = mainWindows().firstNotNullOf { it.findViewById<View>(id) }

    fun text(id: Int): String = (view(id) as TextView).text.toString()

    fun tap(id: Int) {
        view(id).performClick()
        RobotHost.run(100)
    }

    /** Gear, PIN 0000: the operator's menu. */
    fun openOperatorMenu() {
        tap(R.id.btnGear)
        repeat(4) { tap(R.id.k0) }
    }

    /** [root] and every view under it. */
    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    /** Texts of the visible TextViews under [root]. */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }
}
