/*
 * Tests Manifest.parse, PublishedManifest and SyncPlanner on a small manifest built from JSON.
 * Every refusal is a ManifestException, and its message names the JSON path of the bad field.
 * PublishedManifest wraps a manifest with its hash and must come back equal after toJson().
 * SyncPlanner turns the manifest into one file per distinct media item or clip. plan() compares
 * that list with the files on disk, given as a map from path to size, to decide what to download
 * and what to delete, and unreferenced() lists every path the manifest does not use.
 */
package eu.lanlevik.monolith

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The published manifest's checks, and the file plan the sync draws from it. */
@RunWith(RobolectricTestRunner::class)
class ManifestPlanTest {
    /**
     * Each is 64 hex characters, which has the shape of a sha256 and so passes the manifest's hash
     * check.
     */
    private val a = "a".repeat(64)
    private val b = "b".repeat(64)
    private val c = "c".repeat(64)
    private val d = "d".repeat(64)

    /**
     * m-a is used both by the stop and by the idle playlist, m-b declares 0 bytes, m-c's URL has
     * no extension, and clip d serves both the stop and the phrase. The planning test relies on
     * these cases.
     */
    private fun json() = JSONObject("""{"schema": 1, "client": "demo", "robot": "r1", "version": 3, "languages": ["ru", "de"],
        "media": {"m-a": {"kind": "image", "url": "http://h/a.png", "sha256": "$a", "bytes": 10},
                  "m-b": {"kind": "video", "url": "http://h/b.mp4", "sha256": "$b", "bytes": 0},
                  "m-c": {"kind": "image", "url": "http://h/c", "sha256": "$c", "bytes": 5}},
        "clips": {"$d": {"lang": "ru", "url": "http://h/d.mp3", "bytes": 7}},
        "route": {"stops": [{"id": "s-one", "media": "m-a", "clips": {"ru": "$d"}}], "phrases": [{"id": "go", "clips": {"ru": "$d"}}]},
        "playlists": {"idle": [{"media": "m-a"}, {"media": "m-b"}]}}""")

    /**
     * Applies change to j in place, parses the result, and returns the error message. It fails the
     * test if parsing succeeds.
     */
    private fun refused(j: JSONObject, change: JSONObject.() -> Unit): String {
        try {
            Manifest.parse(j.apply(change).toString())
        } catch (e: ManifestException) {
            return e.message!!
        }
        fail("accepted")
        throw AssertionError()
    }

    /**
     * The first stop of the route, which most of the refusal cases edit.
     */
    private fun JSONObject.stop() = getJSONObject("route").getJSONArray("stops").getJSONObject(0)

    @Test
    fun manifestErrorsNameTheirPlace() {
        assertEquals("schema: 2 is unknown (this app reads schema 1)", refused(json()) { put("schema", 2) })
        assertEquals("languages: «ru» appears twice", refused(json()) { put("languages", JSONArray(listOf("ru", "ru"))) })
        assertEquals("media.m-a.bytes: missing", refused(json()) { getJSONObject("media").getJSONObject("m-a").remove("bytes") })
        assertEquals("route.stops[0].media: m-x is not in media", refused(json()) { stop().put("media", "m-x") })
        assertEquals("route.stops[0].clips.ru: not a sha256", refused(json()) { stop().getJSONObject("clips").put("ru", "abc") })
        // Appending a copy of stop 0 puts a second s-one at index 1, so the message points at
        // stops[1].
        assertEquals("route.stops[1].id: s-one appears twice", refused(json()) { getJSONObject("route").getJSONArray("stops").put(JSONObject(stop().toString())) })
        assertEquals("route.phrases[0].id: s-one is also a stop id",
            refused(json()) { getJSONObject("route").getJSONArray("phrases").getJSONObject(0).put("id", "s-one") })
        assertEquals("playlists.idle[0].media: m-z is not in media",
            refused(json()) { getJSONObject("playlists").getJSONArray("idle").getJSONObject(0).put("media", "m-z") })
    }

    @Test
    fun publishedAnswerIsCheckedAndSurvivesItsOwnJson() {
        // A null hash is written as JSON null, which the check treats the same as a malformed one.
        fun answer(hash: Any?) = JSONObject().put("hash", hash ?: JSONObject.NULL).put("manifest", json()).toString()
        for ((text, why) in listOf(answer(null) to "hash: missing or not a sha256", answer("abc") to "hash: missing or not a sha256",
            JSONObject().put("hash", a).toString() to "manifest: missing", "<html>" to "answer: not JSON")) {
            try {
                PublishedManifest.parse(text)
                fail(text)
            } catch (e: ManifestException) {
                // Only the text before " (" is compared, so any detail added in parentheses does
                // not matter.
                assertEquals(why, e.message!!.substringBefore(" ("))
            }
        }
        // The uppercase hash is stored in lowercase.
        val p = PublishedManifest.parse(answer(a.uppercase()))
        assertEquals(a, p.hash)
        assertEquals(p, PublishedManifest.parse(p.toJson()))
        assertEquals(a, PublishedManifest.hashOf(answer(a)))
        // hashOf returns null for text that is not JSON instead of throwing.
        assertNull(PublishedManifest.hashOf("<html>"))
    }

    @Test
    fun planDownloadsWhatIsMissingOrWrongAndKeepsItsParts() {
        val m = Manifest.parse(json().toString())
        // m-a twice (stop and idle) and the clip twice (stop and phrase) are one file each; m-c has no
        // extension in its URL and gets the image default.
        assertEquals(listOf("media/$a.png", "media/$b.mp4", "media/$c.jpg", "clips/$d.mp3"), SyncPlanner.files(m).map { it.path })
        val existing = mapOf(
            "media/$a.png" to 9L, "media/$a.png.part" to 4L,   // wrong size: fetched again, its .part kept
            "media/$b.mp4" to 123L,                            // no declared size: kept
            "media/$c.jpg.part" to 2L, "media/old.jpg" to 1L, "clips/kept.mp3" to 1L,
        )
        // The third argument protects clips/kept.mp3 from deletion, and .part files are never
        // scheduled for deletion either.
        val plan = SyncPlanner.plan(m, existing, setOf("clips/kept.mp3"))
        // a.png is on disk with 9 bytes against the declared 10, so it is fetched again. b.mp4
        // declares 0 bytes, so its 123 bytes are accepted. c.jpg and the clip are missing.
        assertEquals(listOf("media/$a.png", "media/$c.jpg", "clips/$d.mp3"), plan.toDownload.map { it.path })
        assertEquals(listOf("media/old.jpg"), plan.toDelete)
        // 22 = 10 (a.png) + 5 (c.jpg) + 7 (the clip). The byte count already on disk is not
        // subtracted.
        assertEquals(22L, plan.missingBytes)
        assertFalse(plan.complete)
        // Unlike plan, this takes no set of kept paths. It lists every unused path in sorted
        // order, .part files included.
        assertEquals(listOf("clips/kept.mp3", "media/$a.png.part", "media/$c.jpg.part", "media/old.jpg"),
            SyncPlanner.unreferenced(m, existing))
    }
}
