/*
 * Tests the app shell's small rules on Robolectric's application. They cover the PIN gate's miss
 * count and lockout, driven by times passed in, and the capped log buffer with its repeat
 * collapsing. They also cover server address normalizing and host checks, and Prefs coercing what
 * it stores and reads. LabCheck's cached detection of the lab package and its launch are checked
 * through shadowed package and activity managers.
 */
package eu.lanlevik.monolith

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.net.URL
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun pinGateCountsDownLocksAndStartsAfresh() {
        // check takes the entered PIN, the stored PIN and the current time in milliseconds. Wrong
        // carries the tries left and Locked the milliseconds left.
        val g = PinGate()
        assertEquals(PinGate.Result.Ok, g.check("0000", "12a", 0)) // a malformed stored PIN is compared as 0000
        assertEquals(PinGate.Result.Wrong(4), g.check("000", "0000", 0)) // malformed input is a miss
        // The first miss left 4 tries; these three plus the next make five misses, which locks the
        // gate for 60 000 ms from that time.
        repeat(3) { g.check("1111", "0000", 0) }
        assertEquals(PinGate.Result.Locked(60_000), g.check("1111", "0000", 0))
        // While locked, even the right PIN is refused and reports the time remaining. At 60 000
        // the lock is over and the count has started afresh.
        assertEquals(PinGate.Result.Locked(30_000), g.check("0000", "0000", 30_000))
        assertEquals(PinGate.Result.Wrong(4), g.check("1111", "0000", 60_000))
        assertEquals(PinGate.Result.Ok, g.check("0000", "0000", 60_000))
        assertEquals(PinGate.Result.Wrong(4), g.check("1111", "0000", 60_000)) // a success resets the count
        assertFalse(PinGate.valid("12345") || PinGate.valid(null) || PinGate.valid("１２３４"))
    }

    @Test
    fun logBufferCapsAndCollapsesRepeatsIgnoringTheStamp() {
        // A cap of 3 keeps the newest three lines. addCollapsing replaces the last line when the
        // two match once their stamps are removed, so a repeat keeps only the later stamp; a
        // different text is appended and the oldest line drops out.
        val log = LogBuffer(3)
        listOf("a", "b", "c", "d").forEach(log::add)
        assertEquals(listOf("b", "c", "d"), log.lines())
        log.addCollapsing("10:00:01  Тур: стоп")
        log.addCollapsing("10:00:05  Тур: стоп")
        assertEquals(listOf("c", "d", "10:00:05  Тур: стоп"), log.lines())
        log.addCollapsing("10:00:06  Тур: старт")
        assertEquals(2, log.lines().count { "Тур" in it })
        // Removing a stamp added by stamp gives back the text. "1:00:00 x" is left whole, so not
        // every time-like prefix is taken for a stamp, and a cap of 0 keeps nothing.
        assertEquals("x", LogBuffer.unstamped(LogBuffer.stamp("x", Date(0))))
        assertEquals("1:00:00 x", LogBuffer.unstamped("1:00:00 x"))
        LogBuffer(0).apply { add("a") }.let { assertTrue(it.lines().isEmpty()) }
    }

    @Test
    fun serverAddressNormalizesAndJudgesHosts() {
        // normalize trims spaces and trailing slashes, so a lone slash gives an empty string, and
        // it lowercases only the scheme. When the scheme is missing it adds one: http with port
        // 8765 for an IPv4 address or a .local host, http for robot:9000, and https for another
        // dotted name.
        assertEquals("", ServerAddress.normalize("  / "))
        assertEquals("https://Voice.Example/api", ServerAddress.normalize("HTTPS://Voice.Example/api/"))
        assertEquals("http://192.168.0.45:8765", ServerAddress.normalize("192.168.0.45"))
        assertEquals("http://kiosk.local:8765/x", ServerAddress.normalize("kiosk.local/x"))
        assertEquals("http://robot:9000", ServerAddress.normalize("robot:9000"))
        assertEquals("https://voice.example.com", ServerAddress.normalize("voice.example.com"))

        // Empty, localhost in any case, .local names, dotless names and IPv4 literals count as
        // LAN. A public-looking name or a malformed address does not.
        assertTrue(listOf("", "LocalHost", "a.local", "server", "10.0.0.7").all(ServerAddress::isLanHost))
        assertFalse(ServerAddress.isLanHost("voice.example") || ServerAddress.isLanHost("10.0.0.x"))

        // Only https to exactly the cloud host counts, with or without port 443 and a path. A
        // longer host or plain http does not.
        assertTrue(listOf("cloud.service.example", "https://cloud.service.example:443/api/")
            .all(ServerAddress::isCloud))
        assertFalse(ServerAddress.isCloud("https://cloud.service.example.evil.com") ||
            ServerAddress.isCloud("http://cloud.service.example"))

        // The first argument is normalized before comparing, so a bare IP matches http on 8765 and
        // a bare name matches https on 443. An empty address matches nothing.
        assertTrue(ServerAddress.sameOrigin("192.168.0.45", "http://192.168.0.45:8765/"))
        assertTrue(ServerAddress.sameOrigin("a.example", "https://a.example:443"))
        assertFalse(ServerAddress.sameOrigin("a.example", "http://a.example"))
        assertFalse(ServerAddress.sameOrigin("", "a.example"))

        // The device code may go only to the base's own origin, and then only over https or to a
        // private address. 172.31 lies inside the 172.16/12 private block and 172.32 outside it.
        // Public http, another port, another host and an un-normalized base are all refused.
        val lan = "http://192.168.0.45:8765"
        assertTrue(ServerAddress.mayCarryDeviceCode(URL("$lan/api/robot/manifest"), lan))
        assertTrue(ServerAddress.mayCarryDeviceCode(URL("https://v.example/x"), "https://v.example"))
        assertTrue(ServerAddress.mayCarryDeviceCode(URL("http://172.31.0.1/x"), "http://172.31.0.1"))
        assertFalse(ServerAddress.mayCarryDeviceCode(URL("http://172.32.0.1/x"), "http://172.32.0.1"))
        assertFalse(ServerAddress.mayCarryDeviceCode(URL("http://v.example/x"), "http://v.example"))
        assertFalse(ServerAddress.mayCarryDeviceCode(URL("http://192.168.0.45:8766/x"), lan))
        assertFalse(ServerAddress.mayCarryDeviceCode(URL("https://files.example/x"), "https://v.example"))
        assertFalse(ServerAddress.mayCarryDeviceCode(URL("$lan/x"), "192.168.0.45"))
    }

    @Test
    fun prefsNormalizeWhatTheyStore() {
        // A blank server reads back as the built-in default. A given server is stored trimmed but
        // not normalized, while serverBase gives its normalized form, and a blank LAN server reads
        // as null.
        val p = Prefs(app)
        p.server = "  "
        assertEquals("https://voice.example", p.server)
        p.server = " 192.168.0.45 "
        assertEquals("192.168.0.45", p.server)
        assertEquals("http://192.168.0.45:8765", p.serverBase)
        p.lanServer = " "
        assertNull(p.lanServer)
        // A PIN that is not four digits is ignored on write, keeping the previous value.
        p.pin = "1234"; p.pin = "12"
        assertEquals("1234", p.pin)
        // Raw values written straight into the file show that the getters coerce on read. A
        // non-digit PIN reads as 0000, an unknown volume as VOLUME_NORMAL and an unknown display
        // target as auto.
        app.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).edit().putString("pin", "abcd")
            .putString("video_volume", "loud").putString("display_target", "2").commit()
        assertEquals("0000", p.pin)
        assertEquals(Prefs.VOLUME_NORMAL, p.volume)
        assertEquals("auto", p.displayTarget)
        // quiet sets video volume 0.35. Out-of-range announce values are coerced: 84 reads back as
        // 80 and 99 as 10.
        p.volume = "quiet"
        assertEquals(0.35f, p.videoVolume)
        p.announceVolume = 84; p.announceDelaySec = 99
        assertEquals(80, p.announceVolume)
        assertEquals(10, p.announceDelaySec)
        assertTrue(p.autostart)
        p.closeByOperator(1234L)
        assertTrue(p.closedByOperator)
        assertEquals(1234L, p.closedAt)
    }

    @Test
    fun labCheckFindsTheLabAndOpensIt() {
        // Absent package: the state is ABSENT and open reports false.
        val lab = LabCheck.LAB_PACKAGE
        assertEquals(LabCheck.State.ABSENT, LabCheck.state(app))
        assertFalse(LabCheck.open(app))
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = lab; applicationInfo = ApplicationInfo().apply { packageName = lab } })
        assertEquals(LabCheck.State.ABSENT, LabCheck.state(app)) // the result holds for ten seconds
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        assertEquals(LabCheck.State.INSTALLED, LabCheck.state(app))
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(lab, "$lab.Service") }))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        assertEquals(LabCheck.State.RUNNING, LabCheck.state(app))

        // open needs a launcher activity in the lab package. It starts it in a new task with the
        // show_lab extra set.
        val main = ComponentName(lab, "$lab.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(LabCheck.open(app))
        val sent = shadowOf(app).nextStartedActivity
        assertTrue(sent.getBooleanExtra("show_lab", false) && (sent.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
    }
}
