/*
 * The start: runs Monolith the way the robot does, under Robolectric as its host, against the
 * stand-in server. Run it with the README's start command:
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=60 -Dstart.content=stubs/content [-Dstart.boot=true] [-Dstart.tour=15]
 * start.boot sends the boot broadcast instead of opening the launcher; start.tour starts a tour
 * from the desk that many seconds in. It prints the app's log lines and saves PNGs of every
 * overlay window under target/windows/.
 */
package eu.lanlevik.monolith.stubs

import android.content.Intent
import eu.lanlevik.monolith.Core
import eu.lanlevik.monolith.KioskActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class Start {
    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "30").toInt()
        val tourAt = System.getProperty("start.tour", "").toIntOrNull()
        val server = StandInServer(File(System.getProperty("start.content", "stubs/content"))).start()
        println("Стенд: сервер ${server.baseUrl}")
        try {
            RobotHost.prepare()
            Core.prefs.server = server.baseUrl
            if (System.getProperty("start.boot").toBoolean()) {
                RobotHost.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RobotHost.app.packageName))
            } else {
                val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup()
                if (kiosk.get().isFinishing) kiosk.pause().stop().destroy()
            }
            val out = File("target/windows")
            for (s in 1..seconds) {
                RobotHost.run(1_000)
                RobotHost.newLogLines().forEach(::println)
                if (s == tourAt) server.startTour()
                if (s % 5 == 0 || s == seconds) RobotHost.savePngs(out, "t%03d".format(s))
            }
            println("Стенд: окна сохранены в ${out.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
