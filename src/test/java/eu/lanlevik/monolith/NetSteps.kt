package eu.lanlevik.monolith

import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric

/** Steps the network job tests share: the app started as Start does it, and the operator's taps. */
internal object NetSteps {
    /** A copy of stubs/content that a test may change. */
    fun content(tmp: TemporaryFolder): File = tmp.newFolder("content").also { File("stubs/content").copyRecursively(it) }

    fun launch(server: StandInServer) {
        RobotHost.prepare()
        Core.prefs.server = server.baseUrl
        icon()
    }

    /** The launcher, as a tap on the app's icon opens it. */
    fun icon() {
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup()
        if (kiosk.get().isFinishing) kiosk.pause().stop().destroy()
    }

    fun waitFor(ms: Long = 10_000, what: () -> Boolean): Boolean {
        var left = ms
        while (left > 0) {
            if (what()) return true
            RobotHost.run(100)
            left -= 100
        }
        return what()
    }

    fun root(): View = RobotHost.windows()[Display.DEFAULT_DISPLAY]!!
        .mapNotNull { (it as? ViewGroup)?.getChildAt(0) }.single { it.id == R.id.root }

    fun view(id: Int): View = root().findViewById<View>(id)!!

    fun tap(id: Int) {
        view(id).performClick()
        RobotHost.run(100)
    }

    fun text(id: Int): String = (view(id) as TextView).text.toString()

    /** Gear, PIN 0000: the operator's menu. */
    fun openMenu() {
        tap(R.id.btnGear)
        repeat(4) { tap(R.id.k0) }
    }
}
