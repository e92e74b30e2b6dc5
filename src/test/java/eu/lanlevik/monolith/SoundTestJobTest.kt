package eu.lanlevik.monolith

import android.media.ToneGenerator
import android.view.Display
import android.view.View
import android.widget.TextView
import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

/** Job 11: the settings' sound test plays a tone without content and the first synced clip with it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class SoundTestJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private val log = ArrayList<String>()

    private fun run(ms: Long) {
        RobotHost.run(ms)
        log += RobotHost.newLogLines()
    }

    private fun view(id: Int): View = RobotHost.windows()[Display.DEFAULT_DISPLAY]!!.firstNotNullOf { it.findViewById<View>(id) }
    private fun tap(id: Int) { view(id).performClick(); run(300) }
    private fun toast() = (view(R.id.toast) as TextView).text.toString()

    @Test
    fun toneWithoutContentClipWithIt() {
        val dir = tmp.newFolder()
        val server = StandInServer(dir, log = {}).start()
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        try {
            RobotHost.prepare()
            Core.prefs.server = server.baseUrl
            val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup()
            if (kiosk.get().isFinishing) kiosk.pause().stop().destroy()
            run(1_000)
            tap(R.id.btnGear)
            repeat(4) { tap(R.id.k0) }
            tap(R.id.btnSettings)
            tap(R.id.btnSoundTest)
            assertEquals(RobotHost.app.getString(R.string.sound_test_tone), toast())
            assertEquals(ToneGenerator.TONE_SUP_DIAL, ShadowToneGenerator.getPlayedTones().single().type())

            File("stubs/content").copyRecursively(dir)
            server.publish()
            tap(R.id.btnSettingsBack)
            tap(R.id.btnSync)
            var left = 15_000
            while (log.none { "Синхронизация: версия 1 готова" in it } && left > 0) { run(200); left -= 200 }
            tap(R.id.btnSettings)
            tap(R.id.btnSoundTest)
            assertEquals(RobotHost.app.getString(R.string.sound_test_clip, "ru/s-entrance"), toast())
            val clip = Core.store.clipFile(Core.manifest!!.clip("s-entrance", "ru")!!).path
            assertTrue(log.joinToString("\n"), players.any { it.dataSource == DataSource.toDataSource(clip) && it.state == ShadowMediaPlayer.State.STARTED })
        } finally {
            server.stop()
        }
    }
}
