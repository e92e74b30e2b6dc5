/*
 * Checks the rules behind the tour and the sound test by calling them with fixed inputs and
 * comparing results: parsed server answers, HTTP failures, timing decisions, volume arithmetic and
 * the lines shown to the operator. tourClientErrors starts a StandInServer on a free local port
 * and stops it in finally. controllerLineWithoutServer points the prefs at a closed port and lets
 * RobotHost run the main looper so the controller can fail to connect. Log checks read
 * RobotHost.newLogLines, which returns only lines since its previous call, so one call before an
 * action drops older lines.
 */
package eu.lanlevik.monolith

import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the tour and the sound test rest on. */
@RunWith(RobolectricTestRunner::class)
class TourRulesTest {
    @Test
    fun tourClientParsesStatusEventsAndStopAnswer() {
        // The fixture mixes usable and broken entries on purpose: a blank home, padded, uppercase
        // and null languages, a stop that is a bare number, a stop without index, a clip without
        // url, an event without seq and one whose t is a string.
        val j = JSONObject("""{"ok":true,"cancel":"failed","home":" ","status":{"boot":"b1","seq":9,"running":true,
            "state":"to_stop","stop":{"index":1,"announcement":"s-two"},"languages":[" de ","EN",null,"ru"],
            "stops":[{"index":0,"announcement":"s-one","clips":[{"lang":"ru","url":"/files/a.mp3"},
                {"lang":"EN","url":"http://h/b.mp3"},{"lang":"de"}]}, 5, {"announcement":"s-two"}],
            "events":[{"seq":8,"type":"arrived","index":1,"t":"x"},{"type":"lost"},{"seq":7,"type":"loop_started","t":12.5}]}}""")
        val st = TourClient.parseStopAnswer(j, "http://robot:8080", 1_000L)
        assertEquals("failed", st.stopCancel)
        // A home of only whitespace is expected to read as absent.
        assertNull(st.stopHome)
        // " de " is trimmed and kept, while "EN" and null are left out.
        assertEquals(listOf("de", "ru"), st.languages)
        // The bare 5 is skipped, and the stop without an index takes its array position, 2.
        assertEquals(listOf(0, 2), st.stops.map { it.index })
        // The answer has no stops_total, so the count is expected to be that of the stops kept.
        assertEquals(2, st.stopsTotal)
        // Of three clips only ru survives, its relative URL joined to the base; the EN clip and
        // the de clip without url are dropped.
        assertEquals(listOf("ru http://robot:8080/files/a.mp3"), st.stops[0].clips.map { "${it.lang} ${it.url}" })
        assertEquals(1, st.stopIndex)
        assertEquals("s-two", st.stopAnnouncement)
        // The event without seq is dropped and the rest come back sorted by seq, not in arrival
        // order.
        assertEquals(listOf(7L, 8L), st.events.map { it.seq })
        // After sorting, seq 7 carries 12.5 and seq 8's string t "x" becomes 0.0.
        assertEquals(listOf(12.5, 0.0), st.events.map { it.t })
        // The answer carries no server time, so the time passed to the parser is kept.
        assertEquals(1_000L, st.serverTimeMs)
    }

    @Test
    fun tourClientErrors() {
        val server = StandInServer(File("stubs/content"), log = {}).start()
        try {
            val refused = assertThrows(TourHttpException::class.java) { TourClient.start(server.baseUrl, "other", listOf("ru")) }
            assertEquals(409, refused.code)
            assertEquals("unknown_tenant", refused.errorCode)
            assertEquals("Клиент «other» на этом роботе не опубликован", refused.message)
            // An unknown path gets 404 with only an error field, so the client is expected to use
            // that code as the message.
            val missing = assertThrows(TourHttpException::class.java) { TourClient.status(server.baseUrl + "/x", null) }
            assertEquals(404, missing.code)
            assertEquals("not_found", missing.message)
            assertTrue(TourClient.status(server.baseUrl, null).serverTimeMs > 0)
        } finally {
            server.stop()
        }
        // Nothing listens on port 1, so the failure is a plain IOException, neither an HTTP error
        // nor a timeout.
        val down = assertThrows(IOException::class.java) { TourClient.status("http://127.0.0.1:1", null) }
        assertFalse(down is TourHttpException)
        assertFalse(TourClient.isTimeout(down))
        // isTimeout is expected to find a SocketTimeoutException two causes deep.
        assertTrue(TourClient.isTimeout(IOException(RuntimeException(SocketTimeoutException()))))
    }

    @Test
    fun phrasePlanAndOrder() {
        // A missing gap reads as 20 s, and 2 and 1000 are pulled up to 5 and down to 600.
        assertEquals(listOf(20, 5, 600), listOf(null, 2, 1000).map(PhrasePlan::gapS))
        // Driving holds only while running in to_stop with the third value from 0 to 10000.
        assertTrue(PhrasePlan.driving(true, "to_stop", 0))
        assertFalse(PhrasePlan.driving(true, "to_stop", 10_001))
        assertFalse(PhrasePlan.driving(true, "to_stop", -1))
        assertFalse(PhrasePlan.driving(true, "at_stop", 0))
        assertFalse(PhrasePlan.driving(false, "returning", 0))
        // Each call changes one default, so each assertion tests a single input against the
        // current time of 20000.
        fun decide(busy: Boolean = false, allowed: Boolean = true, has: Boolean = true, driving: Long = 10_000, ended: Long? = null) =
            PhrasePlan.decide(true, "to_stop", 0, busy, allowed, has, driving, ended, 20_000)
        assertEquals(PhrasePlan.Decision.Wait(3_000), decide(driving = 1_000))
        assertEquals(PhrasePlan.Decision.Wait(5_000), decide(driving = 1_000, ended = 15_000))
        // A phrase that ended exactly now does not delay the next one.
        assertEquals(PhrasePlan.Decision.Now, decide(ended = 20_000))
        // distinct() collapses the three results, so busy, not allowed and nothing to say must
        // each give NotNow.
        assertEquals(listOf(PhrasePlan.Decision.NotNow), listOf(decide(busy = true), decide(allowed = false), decide(has = false)).distinct())
        assertEquals("тур не идёт", PhrasePlan.cutReason(false, "to_stop"))
        // returning gives null, so nothing is cut while the robot goes back.
        assertNull(PhrasePlan.cutReason(true, "returning"))
        assertEquals("робот у остановки", PhrasePlan.cutReason(true, "at_stop"))
        assertEquals("состояние тура «x»", PhrasePlan.cutReason(true, "x"))

        val order = PhraseOrder()
        // An order with no phrases yields null rather than throwing.
        assertNull(order.take())
        order.sync(listOf("a", "b"))
        // Takes wrap around the list.
        assertEquals(listOf("a", "b", "a"), List(3) { order.take() })
        order.sync(listOf("a", "b"))
        // Syncing the same list keeps the position, so the fourth take is b.
        assertEquals("b", order.take())
        order.sync(listOf("b", "a"))
        // The last take was b, yet b comes first again after the reorder.
        assertEquals("b", order.take())
    }

    @Test
    fun announceDelayAndVolume() {
        // -3 becomes 0, 10 cannot go up, 3 goes up by one to 4, and 0 cannot go down.
        assertEquals(listOf(0, 10, 4, 0), listOf(AnnounceDelay.normalize(-3), AnnounceDelay.step(10, up = true),
            AnnounceDelay.step(3, up = true), AnnounceDelay.step(0, up = false)))
        // Percents round to tens with 85 going up, and are clamped to 0..100.
        assertEquals(listOf(80, 90, 100, 0), listOf(84, 85, 150, -5).map(AnnounceVolume::normalize))
        // 100 and 0 stay at their limits, and 84 steps up to 90.
        assertEquals(listOf(100, 0, 90), listOf(AnnounceVolume.step(100, up = true), AnnounceVolume.step(0, up = false),
            AnnounceVolume.step(84, up = true)))
        // Never silent for a non-zero percent; 0 % and a stream without levels are silent.
        assertEquals(listOf(8, 1, 0, 15, 0), listOf(AnnounceVolume.level(50, 15), AnnounceVolume.level(10, 4),
            AnnounceVolume.level(0, 15), AnnounceVolume.level(100, 15), AnnounceVolume.level(50, 0)))
    }

    @Test
    fun mediaVolumeSetsAndLogs() {
        // 20 % of a 15-step stream is expected as step 3.
        assertEquals(3, MediaVolume.apply("тест", 20))
        // Drops the log lines so far, so the next check sees only the change to 50 %.
        RobotHost.newLogLines()
        assertEquals(8, MediaVolume.apply("тест", 50))
        // read returns the current step and the stream's maximum.
        assertEquals(8 to 15, MediaVolume.read())
        assertEquals(listOf("Monolith: Звук (тест): медиа было 3/15 → 8/15 (объявления 50 %)"), RobotHost.newLogLines())
        // Without logAlways an unchanged level is not logged, a change is.
        assertEquals(8, MediaVolume.apply("тест", 50, logAlways = false))
        assertEquals(emptyList<String>(), RobotHost.newLogLines())
        // 10 % of 15 gives 1.5, expected as step 2.
        assertEquals(2, MediaVolume.apply("тест", 5, logAlways = false))
        assertEquals(listOf("Monolith: Звук (тест): медиа было 8/15 → 2/15 (объявления 10 %)"), RobotHost.newLogLines())
    }

    @Test
    fun stopHold() {
        // After a failed stop the hold lasts holdMs from the time of the answer.
        val h = StopHold(holdMs = 1_000)
        h.stopAnswered("failed", 100)
        assertTrue(h.active(1_099))
        // The hold ends at 100 + 1000, exclusive.
        assertFalse(h.active(1_100))
        h.status(running = false)
        // A status that is not running keeps the hold.
        assertTrue(h.active(200))
        h.status(running = true)
        // A running status ends the hold at once.
        assertFalse(h.active(200))
        h.stopAnswered("failed", 100)
        h.stopAnswered("ok", 150)
        // An ok answer after a failed one lifts the hold.
        assertFalse(h.active(200))
        h.serverRestarted(wasRunning = false, now = 100)
        assertFalse(h.active(200))
        h.serverRestarted(wasRunning = true, now = 100)
        // Only a restart that happened while a tour ran sets the hold.
        assertTrue(h.active(200))
    }

    @Test
    fun chargeAndHomeLines() {
        // Only when all three are false can charging go ahead; an unknown running state (null)
        // also asks for a stop.
        assertFalse(chargeNeedsStop(false, startInFlight = false, stopHeld = false))
        assertTrue(chargeNeedsStop(null, startInFlight = false, stopHeld = false))
        assertTrue(chargeNeedsStop(true, startInFlight = false, stopHeld = false))
        assertTrue(chargeNeedsStop(false, startInFlight = true, stopHeld = false))
        assertTrue(chargeNeedsStop(false, startInFlight = false, stopHeld = true))
        val tail = ". Робот ещё стоит у точки (Keenon: занят). Нажмите «Домой» ещё раз примерно через полминуты."
        // The busy test rests on the tail, not on the opening words.
        assertTrue(saysHomeBusy("Тур не идёт$tail"))
        assertFalse(saysHomeBusy("Тур не идёт"))
        fun line(message: String, error: String? = null, cancelFailed: Boolean = false) =
            homeBusyLine(message, error, "ЗАНЯТ", "ОТМЕНА", cancelFailed)
        assertEquals("ЗАНЯТ", line("Тур не идёт$tail"))
        // Only the "Тур не идёт" message with the tail becomes the busy line; another message with
        // the tail is kept whole.
        assertEquals("Другое$tail", line("Другое$tail"))
        // An empty message with a failed cancel gives the busy line and the cancel line on two
        // lines.
        assertEquals("ЗАНЯТ\nОТМЕНА", line("", cancelFailed = true))
        // Any other error is joined after " — ".
        assertEquals("Timeout — closed", line("Timeout", "closed"))
        assertEquals("Тур не идёт$tail — closed", line("Тур не идёт$tail", "closed"))
        // An error equal to the not-running text adds nothing to the busy line.
        assertEquals("ЗАНЯТ", line("Тур не идёт$tail", "Тур не идёт"))
    }

    @Test
    fun controllerLineWithoutServer() {
        // Port 1 on loopback refuses, so every call of the controller fails.
        Core.prefs.server = "http://127.0.0.1:1"
        val tour = TourController(RobotHost.app, object : TourController.TourListener {
            override fun onTourEvent(e: TourEvent, st: TourStatus) {}
            override fun onTourStatus(st: TourStatus) {}
            override fun onTourResync(st: TourStatus) {}
            override fun toast(text: String) {}
            override fun onTourChanged() {}
        }, {}, {})
        // Before begin no status has been asked for.
        assertEquals("Состояние тура неизвестно", tour.statusLine())
        tour.begin()
        // 1.5 s lets the controller make and fail its first request.
        RobotHost.run(1_500)
        // No status yet: only the offline line, and a charge must stop the tour first.
        assertTrue(tour.statusLine(), tour.statusLine().matches(Regex("Нет связи с сервером тура: [^\n]+")))
        assertTrue(tour.needsStopBeforeCharge())
        // release ends the controller's work before the next test.
        tour.release()
    }
}
