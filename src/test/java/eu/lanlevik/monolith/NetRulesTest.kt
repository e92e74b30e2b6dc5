/*
 * Unit-checks the pure rules used by the sync, the heartbeat and the updater. backoffMs turns an
 * attempt number into a delay. CodeRefusal holds back a key after the server refuses it.
 * ServerAddress and DeviceCode decide where the device code may be sent. VersionInfo parses the
 * version file, and RecentLog masks and trims the log tail. Most of these tests use plain values,
 * but the device-code and log-tail tests set Core.prefs, and the last test runs AppUpdater against
 * a StandInServer while idling the main looper.
 */
package eu.lanlevik.monolith

import android.os.Looper
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules under the sync, the heartbeat and the updater: hold-backs, the device code, the version file, the log tail. */
@RunWith(RobolectricTestRunner::class)
class NetRulesTest {

    @Test
    fun backoffAndCodeRefusalSchedule() {
        val steps = longArrayOf(1_000, 5_000)
        // Attempt 0 waits nothing, and attempt n waits steps[n-1], clamped to the last step. So 7
        // → 5_000.
        assertEquals(listOf(0L, 1_000L, 5_000L, 5_000L), listOf(0, 1, 2, 7).map { backoffMs(it, steps) })
        // Once attempt reaches giveUpAfter, the result is null, meaning stop retrying.
        assertNull(backoffMs(3, steps, giveUpAfter = 3))
        // Attempt 0 still returns 0 even when giveUpAfter is 0.
        assertEquals(0L, backoffMs(0, steps, giveUpAfter = 0))
        // With no steps, every attempt waits 0.
        assertEquals(0L, backoffMs(2, LongArray(0)))

        val r = CodeRefusal()
        assertFalse(r.blocked("k", 0))
        // Times are milliseconds. A refusal at 1_000 holds the key until just before 61_000 (first
        // step, 60 s), so 60_999 is still blocked.
        r.refused("k", 1_000)
        assertTrue(r.blocked("k", 60_999))
        // Holds are kept per key, so another key is not affected.
        assertFalse(r.blocked("other", 2_000))
        // A second refusal within the hold (sync and heartbeat at once) does not lengthen it.
        r.refused("k", 30_000)
        assertFalse(r.blocked("k", 61_000))
        // The next refusal in a row holds for the second step, five minutes.
        r.refused("k", 61_000)
        assertTrue(r.blocked("k", 360_999))
        assertFalse(r.blocked("k", 361_000))
        // Each byte becomes two lowercase hex digits read as unsigned, so -1 gives ff and -128
        // gives 80.
        assertEquals("000aff7f80", byteArrayOf(0, 10, -1, 127, -128).toHex())
    }

    @Test
    fun deviceCodeTravelsOnlyToItsServerOverHttpsOrToALocalHost() {
        fun may(url: String, base: String) = ServerAddress.mayCarryDeviceCode(URL(url), base)
        // An explicit :443 on https matches a base that gives no port.
        assertTrue(may("https://cloud.example:443/api", "https://cloud.example"))
        // Plain http is allowed to 192.168.x.x, which is a private LAN range.
        assertTrue(may("http://192.168.1.5:8765/api", "http://192.168.1.5:8765"))
        assertFalse(may("http://172.32.0.9/api", "http://172.32.0.9"))
        assertFalse(may("http://cloud.example/api", "http://cloud.example"))
        assertFalse(may("https://other.example/api", "https://cloud.example"))
        // The same host on another port counts as a different server.
        assertFalse(may("http://127.0.0.1:8766/api", "http://127.0.0.1:8765"))
        // The scheme must match the base as well, so http to a base given as https is refused.
        assertFalse(may("http://cloud.example/api", "https://cloud.example"))

        Core.prefs.server = "127.0.0.1:9"
        Core.prefs.deviceCode = "robot-7"
        fun header(url: String) = (URL(url).openConnection() as java.net.HttpURLConnection)
            .also { DeviceCode.addTo(it) }.getRequestProperty(DeviceCode.HEADER)
        assertEquals("robot-7", header("http://127.0.0.1:9/api/robot/manifest"))
        assertNull(header("http://127.0.0.1:10/api/robot/manifest"))
        // The key is the base and the code joined by a newline, so holds differ per server and per
        // code.
        assertEquals("http://127.0.0.1:9\nrobot-7", DeviceCode.refusalKey(Core.prefs.serverBase))
        assertNull(DeviceCode.refusalKey("http://cloud.example"))
        // A code containing a space is neither sent nor used to form a key.
        Core.prefs.deviceCode = "robot 7"
        assertNull(header("http://127.0.0.1:9/api/robot/manifest"))
        assertNull(DeviceCode.refusalKey(Core.prefs.serverBase))
    }

    @Test
    fun versionFileParsesOrIsUnusable() {
        val sha = "AB".repeat(32)
        // version_name is trimmed, a string version_code is accepted, a negative size becomes 0,
        // and the sha256 is lowercased.
        assertEquals(VersionInfo("1.0.9", 10, 0, sha.lowercase()),
            VersionInfo.parse("""{"version_name": " 1.0.9 ", "version_code": "10", "bytes": -5, "sha256": "$sha"}"""))
        // Each of these yields null: text that is not JSON, a missing version_name, version_code
        // 0, and a sha256 that is too short.
        for (bad in listOf("<html>", """{"version_code": 10, "sha256": "$sha"}""",
            """{"version_name": "1.0.9", "version_code": 0, "sha256": "$sha"}""",
            """{"version_name": "1.0.9", "version_code": 10, "sha256": "abc"}""")) {
            assertNull(bad, VersionInfo.parse(bad))
        }
    }

    @Test
    fun heartbeatLogTailIsCleanedAndFitted() {
        Core.prefs.deviceCode = "robot-7"
        // With the line at 390, 36 lines are logged. The tail keeps the last MAX_LINES (30), so it
        // starts at "строка 6".
        repeat(35) { Core.log("строка $it") }
        // In the heartbeat this line must have the code replaced by ***, the URL's credentials and
        // query replaced by …, and its newline replaced by a space.
        Core.log("код robot-7 отправлен на https://user:pw@host:8765/api/robot?token=x\nвторая строка")
        val log = Core.heartbeat.body().getJSONArray("log")
        assertEquals(RecentLog.MAX_LINES, log.length())
        // substringAfter(' ') drops the hh:mm:ss prefix each line carries.
        assertEquals("строка 6", log.getString(0).substringAfter(' '))
        assertTrue(log.getString(29).matches(Regex("""\d\d:\d\d:\d\d код \*\*\* отправлен на https://…@host:8765/api/robot\?… вторая строка""")))
        // A code shorter than four characters is masked only where it stands alone.
        assertEquals("*** xaby", RecentLog.mask("ab xaby", "ab"))

        // Over budget, every line is first cut (by 40 characters a pass, to 80 at the least), then the oldest go.
        val long = List(3) { "$it" + "x".repeat(199) }
        // At 520 one pass of cutting is enough: 3 × 160 characters, counting the ellipsis, fits
        // the budget.
        assertEquals(long.map { it.take(159) + "…" }, RecentLog.fit(long, 520))
        // At 180 even the 80-character floor is too much for three lines, so the oldest is
        // dropped.
        assertEquals(long.drop(1).map { it.take(79) + "…" }, RecentLog.fit(long, 180))
        val odd = listOf("a/b", "я\"\\", "\u0001")
        // The byte count must equal that of the real JSON encoding, escapes and UTF-8 included.
        assertEquals(JSONArray(odd).toString().toByteArray().size, RecentLog.jsonBytes(odd))
    }

    @Test
    fun updateDownloadStartsFromEmptyWhateverAnEarlierTryLeft() {
        val server = StandInServer(File("stubs/content")).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val info = VersionInfo.parse(URL("${server.baseUrl}/monolith.version.json").readText())!!
            // An earlier try, cut short, left the start of another build beside the APK.
            File(app.getExternalFilesDir("update"), "monolith.apk.part").writeBytes(ByteArray(100) { 1 })
            assertTrue(AppUpdater.start(app, server.baseUrl, info))
            // Waits for up to 200 × 50 ms, about 10 s, idling the main looper each round so the
            // updater's posted work runs.
            for (i in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (!AppUpdater.running) break
                Thread.sleep(50)
            }
            // The finished message is reached only because the old .part was not resumed.
            // Appending to it would break the APK's check.
            assertEquals("Версия 1.0.9 скачана и ждёт установки", AppUpdater.lastText)
        } finally {
            server.stop()
        }
    }
}
