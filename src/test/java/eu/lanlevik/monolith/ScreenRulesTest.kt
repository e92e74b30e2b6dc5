/*
 * Pure-function tests over one parsed manifest: five stops s-a to s-e in route order, three
 * languages and two media items. Small helpers build a TourStatus in which only a few fields vary,
 * and they call HeadScreen.decide with a fixed brand name. A HeadModel's step window is flattened
 * into "number+mark" strings plus its before/after flags, so each case is one equality check.
 * HeadScreen, ShopperWords and TextFit choose languages, titles and fitted text, while DisplayPlan
 * and Media pick screen placement and file names.
 */
package eu.lanlevik.monolith

import eu.lanlevik.monolith.StepMark.DONE
import eu.lanlevik.monolith.StepMark.LATER
import eu.lanlevik.monolith.StepMark.NOW
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the head screen and the content display: HeadScreen, ShopperWords, TextFit, DisplayPlan, Media. */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    /**
     * 64 characters, the length of a hex SHA-256 digest; it is every media item's sha256 and the
     * expected file-name stem in displayPlaceAndMediaFile.
     */
    private val sha = "a".repeat(64)

    /** Stops s-a, s-b, … titled "Ru a"/"De a", with an image; s-b's media is a video. */
    private val m = Manifest.parse("""{"schema":1,"client":"c","robot":"r","version":1,"languages":["ru","de","en"],
        "media":{"m-img":{"kind":"image","url":"http://h/a.png","sha256":"$sha","bytes":1},
                 "m-vid":{"kind":"video","url":"http://h/v.mp4","sha256":"$sha","bytes":1}},
        "route":{"stops":[${"abcde".map { c -> """{"id":"s-$c","point":"p$c","media":"m-${if (c == 'b') "vid" else "img"}",
            "title":{"ru":"Ru $c","de":"De $c"},"texts":{"ru":" Текст $c ","de":" "}}""" }.joinToString()}]}}""")

    /**
     * Fills TourStatus by position. Only running, state, the announced index and stop id, and the
     * tour stop list vary, and the stop count is taken from stops.size. With the default empty
     * list the steps come from the manifest route.
     */
    private fun st(state: String, index: Int? = null, ann: String? = null, stops: List<TourStop> = emptyList(), running: Boolean = true) =
        TourStatus("b", 1, running, state, 1, stops.size, index, ann, "", null, stops, emptyList())

    /**
     * arrived is a stop id looked up with m.stop, so a null or unknown id passes null as the
     * arrived stop; run is the run's language list.
     */
    private fun decide(st: TourStatus?, arrived: String? = null, run: List<String> = emptyList()) =
        HeadScreen.decide(m, m.stop(arrived), st, run, "Монолит")

    /**
     * Turns each step into its number followed by its mark, for example "3DONE", and pairs the
     * list with whether steps are hidden before and after the window.
     */
    private fun HeadModel.window() = steps.map { "${it.number}${it.mark}" } to (stepsBefore to stepsAfter)

    @Test
    fun languagesAndMode() {
        // A request of en, xx, en yields en then ru: the unknown code and the repeat are dropped
        // and the list is topped up from the manifest's order. An empty request gives the
        // manifest's first two languages, and with no manifest DEFAULT_LANGUAGES is returned.
        assertEquals(listOf("en", "ru"), HeadScreen.languages(m, listOf("en", "xx", "en")))
        assertEquals(listOf("ru", "de"), HeadScreen.languages(m, emptyList()))
        assertEquals(HeadScreen.DEFAULT_LANGUAGES, HeadScreen.languages(null, listOf("en")))

        // An arrived stop gives AT_STOP even with no status. A stop whose id is not in the
        // manifest defers to the status, so a running to_stop tour reads as DRIVING. A stopped
        // tour or an idle state reads as IDLE.
        assertEquals(HeadMode.AT_STOP, HeadScreen.mode(m, m.stop("s-a"), null))
        val unknown = m.stop("s-a")!!.copy(id = "s-zz")
        assertEquals(HeadMode.DRIVING, HeadScreen.mode(m, unknown, st("to_stop")))
        assertEquals(HeadMode.IDLE, HeadScreen.mode(m, null, st("to_stop", running = false)))
        assertEquals(HeadMode.IDLE, HeadScreen.mode(m, null, st("idle")))
    }

    @Test
    fun idleModel() {
        // With no status the model is IDLE: the route lists all five stops numbered from 1, and
        // titles lead with the run language de, backed by ru. There is no focus and no step
        // window.
        val idle = decide(null, run = listOf("de"))
        assertEquals(HeadMode.IDLE, idle.mode)
        assertEquals((1..5).toList(), idle.route.map { it.number })
        assertEquals(Bilingual("De a", "Ru a"), idle.route[0].title)
        assertNull(idle.route[1].image) // a video is never a stop's image
        assertEquals("m-img", idle.route[0].image?.id)
        assertNull(idle.focus)
        assertEquals(emptyList<HeadStep>(), idle.steps)

        // With neither manifest nor status, the brand name passed in is kept, there is no tagline,
        // and the welcome words use the default languages with Russian first.
        val bare = HeadScreen.decide(null, null, null, emptyList(), "Монолит")
        assertEquals("Монолит", bare.brandName)
        assertNull(bare.tagline)
        assertEquals(Bilingual("Добро пожаловать!", "Herzlich willkommen!"), bare.words.welcome)
    }

    @Test
    fun drivingStepsWindowFromTheManifestRoute() {
        // Heading to s-d, the fourth of five stops, the three-step window reads 3 done, 4 now, 5
        // later. stepsBefore is set because stops 1 and 2 are hidden, and stepsAfter is clear
        // because nothing follows 5. With no run languages the title leads with ru.
        val toD = decide(st("to_stop", 3, "s-d"))
        assertEquals(listOf("3DONE", "4NOW", "5LATER") to (true to false), toD.window())
        assertEquals(4, toD.focus!!.number)
        assertEquals(Bilingual("Ru d", "De d"), toD.focus!!.title)

        // starting announces no stop, so the first stop is current and only stepsAfter is set.
        assertEquals(listOf("1NOW", "2LATER", "3LATER") to (false to true), decide(st("starting")).window())
        // at_stop in the status alone: the announced stop is behind, the next one is current.
        assertEquals(listOf("2DONE", "3NOW", "4LATER") to (true to true), decide(st("at_stop", 1, "s-b")).window())
        assertEquals(3, decide(st("at_stop", 1, "s-b")).focus!!.number)
        // Unknown announcement: the first stop.
        assertEquals(listOf("1NOW", "2LATER", "3LATER") to (false to true), decide(st("to_stop", 7, "s-x")).window())
        // Returning marks the last three stops done and moves the focus back to stop 1.
        val back = decide(st("returning"))
        assertEquals(listOf("3DONE", "4DONE", "5DONE") to (true to false), back.window())
        assertEquals(1, back.focus!!.number)
        // Past the last stop counts as returning.
        assertEquals(back.window(), decide(st("at_stop", 4, "s-e")).window())
    }

    @Test
    fun routeFromTheStatusAndStopCard() {
        // The status lists its stops out of order; one is unknown to the manifest and has no label.
        val tour = listOf(TourStop(1, "pc", "Сад", "s-c", emptyList()), TourStop(0, "pzz", "", "s-zz", emptyList()))
        // With stops in the status, the steps come from them, ordered by their first field, not
        // from the manifest. s-zz is unknown and its label is empty, so its title falls back to
        // the point name, and two steps set neither flag.
        val drive = decide(st("to_stop", 1, "s-c", tour))
        assertEquals(listOf("1DONE", "2NOW") to (false to false), drive.window())
        assertEquals(Bilingual("pzz", null), drive.steps[0].title)
        assertEquals(Bilingual("Ru c", "De c"), drive.steps[1].title)
        assertEquals(2, drive.focus!!.number)

        // At a stop the card is numbered by its tour position, else by its manifest position.
        val at = decide(st("at_stop", 1, "s-c", tour), arrived = "s-c")
        assertEquals(HeadMode.AT_STOP, at.mode)
        assertEquals(2, at.focus!!.number)
        // s-e is not in the tour, so the card takes its manifest position 5 and no step window is
        // shown.
        val off = decide(st("at_stop", 1, "s-c", tour), arrived = "s-e")
        assertEquals(5, off.focus!!.number)
        assertEquals(emptyList<HeadStep>(), off.steps)
        // Texts trimmed, blank ones skipped; none in the run's languages gives the first there is.
        assertEquals(listOf(HeadText("ru", "Текст e")), off.texts)
        assertEquals(listOf(HeadText("ru", "Текст a")), HeadScreen.texts(m.stop("s-a")!!, listOf("de", "en")))
    }

    @Test
    fun titlesAndWords() {
        // The stop's own title in the first run language leads and the given label follows; with
        // no titles the label leads alone.
        val s = Stop("s-a", "p", "Label", 0, null, emptyMap(), emptyMap(), mapOf("ru" to "A"))
        assertEquals(Bilingual("A", "B"), HeadScreen.title(s, "B", listOf("ru", "de")))
        assertEquals(Bilingual("B", null), HeadScreen.title(s.copy(titles = emptyMap()), "B", listOf("ru", "de")))
        // The first listed language with a value leads. A second value equal to the lead once
        // trimmed is dropped, and no value at all gives null.
        assertEquals(Bilingual("x", null), HeadScreen.bilingual(mapOf("de" to "x"), listOf("ru", "de")))
        assertEquals(Bilingual("a", null), HeadScreen.bilingual(mapOf("ru" to "a", "de" to " a "), listOf("ru", "de")))
        assertNull(HeadScreen.bilingual(emptyMap(), listOf("ru")))

        assertEquals(Bilingual("Herzlich willkommen!", "Добро пожаловать!"), ShopperWords.pick(ShopperWords.WELCOME, listOf("de", "ru")))
        // An unknown language falls back to the same word ru gives, and en with pl yields a single
        // STOP.
        assertEquals(Bilingual("Добро пожаловать!", null), ShopperWords.pick(ShopperWords.WELCOME, listOf("xx")))
        assertEquals(Bilingual("STOP", null), ShopperWords.pick(ShopperWords.STOP, listOf("en", "pl")))
        // The Stop button: a language without a word leaves no empty lead before " · ".
        assertEquals("STOPP", HeadScreen.words(listOf("ru", "de")).stop)
        assertEquals("STOP · STOPP", HeadScreen.words(listOf("en", "de")).stop)
    }

    @Test
    fun textFit() {
        val len = { t: String -> t.length.toFloat() }
        // Shrinks from 20 by steps of 3 until the measured line count fits 2: sizes 20 and 17
        // measure 3 lines and 14 measures 2, so the result is 14. If nothing fits, the result is
        // the floor of 12. A zero step returns the floor even though one line would fit.
        assertEquals(14f, TextFit.size(20f, 12f, 3f, 2) { if (it > 15f) 3 else 2 })
        assertEquals(12f, TextFit.size(20f, 12f, 3f, 2) { 3 })
        assertEquals(12f, TextFit.size(20f, 12f, 0f, 2) { 1 })

        // Width is string length here. Leading whole words are kept, a comma ends the text,
        // surrounding spaces are trimmed, and a single word too long for 5 is cut to four letters
        // plus an ellipsis.
        assertEquals("Museum", TextFit.words("Museum and park", 10f, len))
        assertEquals("Hall", TextFit.words("Hall, Garden", 5f, len))
        assertEquals("Amst…", TextFit.words("Amsterdamer", 5f, len))
        assertEquals("Hall Garden", TextFit.words("  Hall Garden ", 11f, len))
        // A head word shared by two titles goes first.
        assertEquals("West Gate", TextFit.caption("«Park» West Gate", listOf("Park Central", "Park West"), 9f, len))
        assertEquals("Park West", TextFit.caption("Park West Gate", listOf("Park West Gate", "Zoo"), 9f, len))
    }

    @Test
    fun displayPlaceAndMediaFile() {
        // 0 always gives MAIN. auto or 1 give BIG when the flag is true; with false, 1 gives
        // WAITING and auto gives MAIN.
        assertEquals(DisplayPlan.Place.MAIN, DisplayPlan.place("0", true))
        assertEquals(DisplayPlan.Place.BIG, DisplayPlan.place("auto", true))
        assertEquals(DisplayPlan.Place.BIG, DisplayPlan.place("1", true))
        assertEquals(DisplayPlan.Place.WAITING, DisplayPlan.place("1", false))
        assertEquals(DisplayPlan.Place.MAIN, DisplayPlan.place("auto", false))

        fun media(kind: String, url: String) = Media("m-a", kind, url, sha, 1, 0, 0, null)
        // The file name is the sha256 plus the lowercased extension, ignoring query and fragment.
        // gif and a missing extension map to jpg, MOV maps to mp4, and webm stays.
        assertEquals("$sha.png", media("image", "http://h/a.PNG?v=1#x").fileName)
        assertEquals("jpg", media("image", "http://h/a.gif").extension())
        assertEquals("jpg", media("image", "http://h.de/files/a").extension())
        assertEquals("mp4", media("video", "http://h/clip.MOV").extension())
        assertEquals("webm", media("video", "http://h/clip.webm").extension())
    }
}
