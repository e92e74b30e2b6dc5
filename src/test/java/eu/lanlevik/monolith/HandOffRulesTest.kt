/*
 * The rules that autostart, the hand-offs and staying on top rest on: Reopen's countdown and
 * requests, PeekState's sessions and quiet, DinerbotFront's reading of /proc, FrontWatch's retries,
 * and a raise run's Finger, MainSwap, RaiseTries, Timeline and RaiseCover.
 */
package eu.lanlevik.monolith

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import eu.lanlevik.monolith.MainSwap.Do
import eu.lanlevik.monolith.PeekState.Kind
import java.io.File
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandOffRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun reopenCountdownAndRequests() {
        val m = Reopen.AUTO_REOPEN_MS
        // leftMs gives no countdown unless both of its first two flags are true.
        assertNull(Reopen.leftMs(false, true, 1_000, 2_000))
        assertNull(Reopen.leftMs(true, false, 1_000, 2_000))
        // Stamp 1 000 and now 61 000 means 60 s have passed, so the countdown is AUTO_REOPEN_MS
        // minus 60 000.
        assertEquals(m - 60_000, Reopen.leftMs(true, true, 1_000, 61_000))
        // Past its end the countdown stops at 0 rather than going negative.
        assertEquals(0L, Reopen.leftMs(true, true, 1_000, 1_000 + m + 5))
        // An unknown stamp, or one from before a reboot (in the future), counts from now.
        assertEquals(m, Reopen.leftMs(true, true, 0, 5_000))
        assertEquals(m, Reopen.leftMs(true, true, 9_000, 5_000))
        // Seconds round up: 839 001 ms is reported as 840 s.
        assertEquals(840, Reopen.seconds(839_001))
        assertNull(Reopen.seconds(null))

        // running is checked first: a running overlay answers by the maps flag even while
        // installing, and installing only matters when not running.
        assertEquals(Reopen.Do.BACK_FROM_MAPS, Reopen.onRequest(running = true, maps = true, installing = true))
        assertEquals(Reopen.Do.ALREADY_OPEN, Reopen.onRequest(running = true, maps = false, installing = true))
        assertEquals(Reopen.Do.INSTALLING, Reopen.onRequest(running = false, maps = true, installing = true))
        assertEquals(Reopen.Do.OPEN, Reopen.onRequest(running = false, maps = false, installing = false))
        assertTrue(Reopen.installing(1_000, 2_000, 1_500))
        assertFalse(Reopen.installing(1_000, 2_500, 1_500))
        assertFalse(Reopen.installing(0, 100, 1_500))

        val req = { v: Any, last: String? -> Reopen.request(JSONObject().put("open_request", v), last) }
        // Only a new string id of the allowed shape comes back; a repeat of the last id, a number,
        // a space or 65 characters all give null.
        assertEquals("open-1_a", req("open-1_a", "open-0"))
        assertNull(req("open-1_a", "open-1_a"))
        assertNull(req(5, null))
        assertNull(req("bad id", null))
        assertNull(req("x".repeat(65), null))

        // Maps over a running overlay: not shown, not closed, no countdown.
        val maps = Reopen.overlayJson(true, true, true, 1_000, 61_000, maps = true)
        assertEquals("""{"open":false,"closed_by_operator":false,"reopen_in_s":null,"autostart":true,"maps":true}""", maps.toString())
        val closed = Reopen.overlayJson(false, true, true, 1_000, 61_000, maps = true)
        // With the overlay not running, maps is reported false, and the 60 s already gone leave
        // 840 s on the countdown.
        assertEquals("""{"open":false,"closed_by_operator":true,"reopen_in_s":840,"autostart":true,"maps":false}""", closed.toString())
    }

    @Test
    fun peekSessionsAndTheirQuiet() {
        val p = PeekState()
        // Quiet windows measured from an end at 0: 90 s after LOOK, 120 s after CHARGE, and no end
        // after MAPS.
        assertEquals(90_000, p.quietUntil(Kind.LOOK, 0))
        assertEquals(120_000, p.quietUntil(Kind.CHARGE, 0))
        assertEquals(Long.MAX_VALUE, p.quietUntil(Kind.MAPS, 0))
        assertEquals(0, p.quietLeft(0))
        assertTrue(p.start(Kind.MAPS))
        // One session at a time: start refuses LOOK while MAPS is active.
        assertFalse(p.start(Kind.LOOK))
        assertEquals(60_000, p.quietLeft(5))
        // An open-ended session is capped at a quiet window from its end; a timed one keeps its deadline.
        assertEquals(65_000, p.cancelledUntil(Long.MAX_VALUE, 5_000))
        // end returns the kind of the session it closed; a second end has nothing to close.
        assertEquals(Kind.MAPS, p.end(1_000))
        assertNull(p.end(1_000))
        // Ended at 1 000 with a 60 s window: 40 000 ms remain at 21 000, and none at 61 000.
        assertEquals(40_000, p.quietLeft(21_000))
        assertEquals(0, p.quietLeft(61_000))
        // With no session active, cancelledUntil returns its first argument unchanged.
        assertEquals(7L, p.cancelledUntil(7, 0))
        p.start(Kind.LOOK)
        assertEquals(90_000, p.cancelledUntil(90_000, 5_000))
        // quiet = false ends the session without opening a quiet window.
        p.end(10_000, quiet = false)
        assertEquals(0, p.quietLeft(10_001))
        p.start(Kind.CHARGE)
        // cancel also ends a session with no quiet afterwards, as the 0 at 10 002 shows.
        p.cancel()
        assertFalse(p.active)
        assertEquals(0, p.quietLeft(10_002))
    }

    @Test
    fun dinerbotFrontFromProc() {
        val pkg = PromoOverlayService.DINERBOT_PACKAGE
        var n = 0
        // Builds a fake /proc: a self entry, plus one numbered directory per pair from 100 up,
        // holding a NUL-separated cmdline and, for a non-null score, an oom_score_adj line.
        fun proc(vararg ps: Pair<String, String?>): File = tmp.newFolder("p${n++}").also { d ->
            File(d, "self").mkdirs()
            ps.forEachIndexed { i, (cmd, score) ->
                File(d, "${100 + i}").mkdirs()
                File(d, "${100 + i}/cmdline").writeText(cmd + "\u0000--arg")
                score?.let { File(d, "${100 + i}/oom_score_adj").writeText(it + "\n") }
            }
        }
        // Pairs scan's front and running readings, where null in either means unknown.
        fun read(d: File, own: Int = 1) = DinerbotFront.scan(pkg, own, d).let { it.front to it.running }

        // A missing proc directory leaves both readings unknown.
        assertEquals(null to null, read(File(tmp.root, "none")))
        // Only our own process readable: no match proves nothing.
        assertEquals(null to null, read(proc("eu.lanlevik.monolith" to "0"), own = 100))
        // Only the exact package name or its :remote process counts; a longer name that merely
        // starts with the package does not.
        assertEquals(false to false, read(proc("com.other" to "0", "${pkg}x" to "0")))
        assertEquals(true to true, read(proc(pkg to "0")))
        // With the package running, front comes out true, false or unknown from the oom_score_adj
        // values, case by case below; a missing score on one process does not stop a 0 on the
        // other from counting as front.
        assertEquals(false to true, read(proc(pkg to "300", "$pkg:remote" to "200")))
        assertEquals(null to true, read(proc(pkg to "200", "$pkg:remote" to null)))
        assertEquals(true to true, read(proc(pkg to null, "$pkg:remote" to "0")))
        assertEquals(null to true, read(proc(pkg to "-800")))
        // read reduces the scan to one Boolean; a score of 900 gives false.
        assertEquals(false, DinerbotFront.read(pkg, 1, proc(pkg to "900")))
    }

    @Test
    fun frontWatchRetriesThenGivesUp() {
        val w = FrontWatch(trusted = false)
        // While untrusted, misses never ask for a retry; the first true reading makes the watch
        // trusted.
        repeat(4) { assertFalse(w.observe(false)) }
        assertFalse(w.observe(true))
        assertTrue(w.trusted)
        // Misses two, four and six ask for a retry; the eighth gives up until the app is in front again.
        assertEquals(listOf(false, true, false, true, false, true, false, false, false, false),
            (1..10).map { w.observe(false) })
        // After eight misses in a row it has given up, and one true reading clears that.
        assertTrue(w.gaveUp)
        w.observe(true)
        assertFalse(w.gaveUp)
        // An unknown reading and reset break the streak.
        w.observe(false); w.observe(null)
        // After a null reading the count restarts: the first miss asks nothing, the second asks
        // for a retry.
        assertFalse(w.observe(false))
        assertTrue(w.observe(false))
        w.observe(false); w.reset()
        // reset restarts the count the same way.
        assertFalse(w.observe(false))
    }

    @Test
    fun raiseWaitsForFingerPanelAndDisplays() {
        val f = Finger()
        assertFalse(f.active(0))
        f.onDown(1_000)
        // held runs from onDown until STUCK_MS has passed; from then on the finger counts as
        // stuck.
        assertTrue(f.held(1_000 + Finger.STUCK_MS - 1))
        // A stuck finger neither holds nor counts as active.
        assertFalse(f.held(1_000 + Finger.STUCK_MS))
        assertFalse(f.active(1_000 + Finger.STUCK_MS))
        // After a lift the finger stays active for QUIET_MS.
        f.onUp(30_000)
        assertTrue(f.active(30_000 + Finger.QUIET_MS - 1))
        assertFalse(f.active(30_000 + Finger.QUIET_MS))
        // windowGone ends that quiet period at once.
        f.windowGone(40_000)
        assertFalse(f.active(40_000))
        // If the window goes while the finger is down, that counts as a lift: not held, and active
        // for QUIET_MS from then.
        f.onDown(50_000); f.windowGone(50_500)
        assertFalse(f.held(50_500))
        assertTrue(f.active(50_500 + Finger.QUIET_MS - 1))

        val t = RaiseTries(max = 2)
        // With max = 2, two decisions retry; the third with the same flags moves on to
        // AFTER_PANEL.
        repeat(2) { assertEquals(Do.RETRY, MainSwap.decide(true, true, true, true, t)) }
        assertEquals(Do.AFTER_PANEL, MainSwap.decide(true, true, true, true, t))
        // With the fourth flag false it waits for a lift instead, and with the third false as well
        // it swaps.
        assertEquals(Do.AFTER_LIFT, MainSwap.decide(true, true, true, false, t))
        assertEquals(Do.SWAP, MainSwap.decide(true, true, false, false, t))
        val fresh = RaiseTries()
        // A fresh counter skips retries when the first flag is false; with only the first flag
        // true it swaps at once.
        assertEquals(Do.AFTER_LIFT, MainSwap.decide(false, true, true, false, fresh))
        assertEquals(Do.SWAP, MainSwap.decide(true, false, false, false, fresh))
        // Waits for a touch fit within a stuck finger's time, and a resumed step took none of them.
        repeat((Finger.STUCK_MS / Finger.QUIET_MS).toInt()) { assertTrue(fresh.waitForTouch()) }
        assertFalse(fresh.waitForTouch())

        var next = 0
        // The callback counts how often the two-step timeline fires.
        val tl = PromoOverlayService.Timeline(listOf(0, 1)) { next++ }
        tl.holdApplied(0); tl.holdApplied(0)
        assertEquals(0, next)
        // holdApplied(0) twice does not fire; holdApplied(1) fires once, even when called twice.
        tl.holdApplied(1); tl.holdApplied(1)
        assertEquals(1, next)
    }

    @Test
    fun raiseCoverGestures() {
        // Created hidden, the cover has no background until reveal paints it in the given color.
        val cover = RaiseCover(RuntimeEnvironment.getApplication(), Color.BLACK, null, hidden = true)
        assertNull(cover.background)
        cover.reveal()
        assertEquals(Color.BLACK, (cover.background as ColorDrawable).color)

        val got = mutableListOf<Int>()
        var ended = 0
        cover.onGestureEnd = { ended++ }
        // Each event must be consumed, so dispatchTouchEvent has to return true every time.
        fun touch(a: Int) = assertTrue(cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 1f, 1f, 0)))
        touch(MotionEvent.ACTION_DOWN)
        // Set mid-gesture, forward waits for the next down.
        cover.forward = { got += it.actionMasked }
        touch(MotionEvent.ACTION_MOVE)
        touch(MotionEvent.ACTION_UP)
        assertEquals(emptyList<Int>(), got)
        assertEquals(0, ended)
        // onGestureEnd is posted rather than called: it runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ended)

        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_MOVE)
        assertTrue(cover.gestureOpen)
        // The first cancelGesture sends one CANCEL to forward; the second finds no open gesture
        // and sends nothing.
        cover.cancelGesture()
        cover.cancelGesture()
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL), got)
        assertFalse(cover.gestureOpen)
        // touches is 2, one for each gesture begun with a DOWN.
        assertEquals(2, cover.touches)
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled gesture posts no gesture end, so the count stays at 1.
        assertEquals(1, ended)

        cover.conceal()
        // Once concealed, the cover stays without a background even after reveal.
        cover.reveal()
        assertNull(cover.background)
    }
}
