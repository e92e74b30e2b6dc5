package eu.lanlevik.monolith

import android.content.Intent
import android.os.SystemClock
import eu.lanlevik.monolith.AppSteps.waitUntil
import eu.lanlevik.monolith.stubs.RobotHost
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class HeartbeatJobTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * After an update while the operator had closed Monolith, the heartbeat reports the
     * state and the log tail with the device code (sent over http, as the server is on this
     * machine); its answer's new manifest_hash starts a sync at once and its open request opens
     * the overlay.
     */
    @Test
    fun heartbeatReportsAndActsOnTheAnswer() {
        val dir = AppSteps.copyContent(tmp)
        AppSteps.withServer(dir) { server ->
            server.deviceCode = "robot-7"
            AppSteps.prepareApp(server.baseUrl)
            Core.prefs.deviceCode = "robot-7"
            Core.prefs.closeByOperator(SystemClock.elapsedRealtime())
            RobotHost.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(RobotHost.app.packageName))
            waitUntil { Core.syncer.current != null }
            val v1 = Core.syncer.current!!.hash
            // The desk publishes a new tagline and asks for Monolith to be opened.
            val json = File(dir, "content.json")
            json.writeText(JSONObject(json.readText()).put("tagline", JSONObject().put("ru", "Новая экскурсия")).toString())
            val v2 = server.publish()
            server.openRequest()
            assertFalse(PromoOverlayService.isRunning)

            waitUntil(ms = 8_000) { server.lastBeat != null }
            val beat = server.lastBeat!!
            assertEquals(v1, beat.getString("manifest_hash"))
            assertEquals("ok", beat.getJSONObject("sync").getString("state"))
            assertTrue(beat.getJSONObject("overlay").getBoolean("closed_by_operator"))
            val log = beat.getJSONArray("log")
            assertTrue((0 until log.length()).any { "Синхронизация: версия 1 готова" in log.getString(it) })

            waitUntil(ms = 3_000) { Core.syncer.current?.hash == v2 }
            assertTrue(AppSteps.logContains("причина: heartbeat"))
            waitUntil(ms = 3_000) { PromoOverlayService.isRunning }
            assertTrue(AppSteps.mainWindow().isAttachedToWindow)
        }
    }
}
