package eu.lanlevik.monolith

import eu.lanlevik.monolith.AppSteps.openOperatorMenu
import eu.lanlevik.monolith.AppSteps.tap
import eu.lanlevik.monolith.AppSteps.text
import eu.lanlevik.monolith.AppSteps.waitUntil
import eu.lanlevik.monolith.stubs.RobotHost
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ContentSyncJobTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A file served with bytes that don't match its sha256 is refused and the version stays
     * uncommitted; once it is right, the operator's Sync lands every file under its hash and
     * commits; a re-publication without an image deletes that image on disk.
     */
    @Test
    fun publishedContentLandsCommitsAndFollowsRepublishing() {
        val dir = AppSteps.copyContent(tmp)
        val json = File(dir, "content.json")
        // A fixed published_at makes the status line's date, 18.12., predictable for the check
        // further down.
        json.writeText(JSONObject(json.readText()).put("published_at", "2026-12-18T12:00:00Z").toString())
        AppSteps.withServer(dir) { server ->
            val clip = File(dir, "garden-de.mp3")
            val good = clip.readBytes()
            // Reversing keeps the file's length but changes its bytes, so the hash check is what
            // refuses it.
            clip.writeBytes(good.reversedArray())
            AppSteps.startApp(server.baseUrl)
            waitUntil { Core.syncer.status.state == Syncer.State.ERROR }
            assertTrue(Core.syncer.status.error!!.contains("sha256 не совпадает"))
            assertNull(Core.syncer.current)
            assertTrue(Core.log.lines().first().contains("HTTPS: системные корни + ISRG Root X1"))
            val store = RobotHost.app.filesDir
            assertFalse(File(store, ContentStore.CURRENT).exists())

            clip.writeBytes(good)
            openOperatorMenu()
            assertTrue(text(R.id.syncStatus).startsWith("Контента нет\nОшибка: Файл "))
            tap(R.id.btnSync)
            waitUntil { Core.syncer.current != null }
            val m = Core.syncer.current!!.manifest
            assertTrue(File(store, ContentStore.CURRENT).isFile)
            val files = SyncPlanner.files(m)
            assertEquals(11, files.size)
            for (f in files) {
                // Each stored file is named by its own hash: the part before the extension equals
                // sha256, and the bytes on disk hash to the same value.
                assertEquals(f.sha256, f.name.substringBefore('.'))
                assertEquals(f.sha256, sha256(File(store, f.path)))
            }
            val onDisk = File(store, "media").list()!!.map { "media/$it" } + File(store, "clips").list()!!.map { "clips/$it" }
            // Comparing path sets shows that media and clips hold exactly the manifest's files,
            // with nothing left over.
            assertEquals(files.map { it.path }.toSet(), onDisk.toSet())
            waitUntil { text(R.id.syncStatus).startsWith("Версия 1 от 18.12. ") }

            // The desk drops the garden image from the stop and the idle playlist.
            val garden = File(store, "media/" + m.media.values.single { it.url.endsWith("garden.png") }.fileName)
            val c = JSONObject(json.readText())
            c.getJSONObject("route").getJSONArray("stops").getJSONObject(2).remove("media")
            // The later assertFalse(garden.exists()) depends on the third stop's media and idle
            // item 2 both being removed.
            c.getJSONObject("playlists").getJSONArray("idle").remove(2)
            json.writeText(c.toString())
            server.publish()
            tap(R.id.btnSync)
            waitUntil { Core.syncer.current?.manifest?.version == 2L }
            assertFalse(garden.exists())
            waitUntil { text(R.id.syncStatus).startsWith("Версия 2 от ") }
        }
    }

    /**
     * Lowercase hex of the file's SHA-256, the form the stored names are compared against.
     */
    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
