/*
 * Presses the settings sound test once before any content exists and once after a sync. The media
 * player create listener is set before the app starts, so every player shadow is collected. The
 * first press must play a dial tone through ToneGenerator and say so in the toast. Then stub
 * content is copied into the server's folder, published and synced, and the second press must name
 * the ru entrance clip and start a player on its stored file.
 */
package eu.lanlevik.monolith

import android.media.ToneGenerator
import eu.lanlevik.monolith.AppSteps.openOperatorMenu
import eu.lanlevik.monolith.AppSteps.tap
import eu.lanlevik.monolith.AppSteps.text
import eu.lanlevik.monolith.stubs.RobotHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

/** The settings' sound test plays a tone without content and the first synced clip with it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class SoundTestJobTest {
    /**
     * Each test gets a fresh folder, which serves as the server's content directory.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun toneWithoutContentClipWithIt() {
        val dir = tmp.newFolder()
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        AppSteps.withServer(dir) { server ->
            AppSteps.startApp(server.baseUrl)
            RobotHost.run(1_000)
            openOperatorMenu()
            tap(R.id.btnSettings)
            tap(R.id.btnSoundTest)
            assertEquals(RobotHost.app.getString(R.string.sound_test_tone), text(R.id.toast))
            assertEquals(ToneGenerator.TONE_SUP_DIAL, ShadowToneGenerator.getPlayedTones().single().type())

            // The content arrives only after the first press, so that press finds no clip to play.
            File("stubs/content").copyRecursively(dir)
            server.publish()
            tap(R.id.btnSettingsBack)
            tap(R.id.btnSync)
            AppSteps.waitUntil("sync", 15_000) { AppSteps.logContains("Синхронизация: версия 1 готова") }
            tap(R.id.btnSettings)
            tap(R.id.btnSoundTest)
            assertEquals(RobotHost.app.getString(R.string.sound_test_clip, "ru/s-entrance"), text(R.id.toast))
            val clip = Core.store.clipFile(Core.manifest!!.clip("s-entrance", "ru")!!).path
            // The app's log is the failure message. The match needs a player whose data source is
            // the stored clip file and which reached STARTED.
            assertTrue(Core.log.lines().joinToString("\n"), players.any { it.dataSource == DataSource.toDataSource(clip) && it.state == ShadowMediaPlayer.State.STARTED })
        }
    }
}
