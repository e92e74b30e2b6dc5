/*
 * Runs HttpFetch.download against a StandInServer that serves the files under stubs/content, and
 * compares the result with the bytes of promo.mp4 and their SHA-256 as lowercase hex. Each
 * download works through a sibling ".part" file. The tests seed that file to force a resumed
 * request, then check the progress values, the final bytes, and whether the .part was removed or
 * kept. A refused download throws HttpFetch.FetchException, whose badContent flag and HTTP code
 * tell corrupt content apart from a short or missing transfer. The last test checks the texts
 * HttpFetch gives for failures and its small helpers.
 */
package eu.lanlevik.monolith

import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import java.net.ServerSocket
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** HttpFetch's download, checks and words against the stand-in's files (Range, 404, 416). */
@RunWith(RobolectricTestRunner::class)
class HttpFetchTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit builds a new instance for each test, so each test starts its own server here and
     * stop() shuts it down afterwards.
     */
    private val server = StandInServer(File("stubs/content")).start()
    private val bytes = File("stubs/content/promo.mp4").readBytes()
    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters, the same form a manifest's
     * sha256 takes.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private val url = "${server.baseUrl}/files/promo.mp4"

    @After fun stop() = server.stop()

    /**
     * Writes content under dest's path plus ".part", the file download resumes from and deletes or
     * keeps depending on the outcome.
     */
    private fun part(dest: File, content: ByteArray) = File(dest.path + ".part").apply { writeBytes(content) }

    /**
     * Returns the FetchException that download must throw and fails the test if download returns
     * normally. The trailing throw is there only because fail() is not typed as returning Nothing.
     */
    private fun refused(dest: File, sha256: String, size: Long, from: String = url): HttpFetch.FetchException {
        try {
            HttpFetch.download(from, dest, sha256, size) {}
        } catch (e: HttpFetch.FetchException) {
            return e
        }
        fail("download accepted")
        throw AssertionError()
    }

    @Test
    fun partIsResumedWithRangeAndChecked() {
        val dest = File(tmp.root, "media/v.mp4")
        dest.parentFile.mkdirs()
        // The first 4000 true bytes make download ask for the rest from offset 4000, so the first
        // progress value reported is 4000.
        part(dest, bytes.copyOf(4000))
        val seen = mutableListOf<Long>()
        HttpFetch.download(url, dest, sha, bytes.size.toLong()) { seen += it }
        assertEquals(4000L, seen.first())
        assertEquals(bytes.size.toLong(), seen.last())
        assertArrayEquals(bytes, dest.readBytes())
        assertFalse(File(dest.path + ".part").exists())

        // A complete .part of unknown size: the server answers 416 and only the check remains.
        val again = File(tmp.root, "again.mp4")
        part(again, bytes)
        // The hash is given in uppercase to show that the comparison ignores case.
        HttpFetch.download(url, again, sha.uppercase(), 0) {}
        assertArrayEquals(bytes, again.readBytes())
    }

    @Test
    fun wrongBytesOrSizeAreRefusedAsBadContent() {
        val dest = File(tmp.root, "v.mp4")
        // Resumed onto wrong bytes: the sha256 differs, and the .part goes.
        part(dest, ByteArray(4000) { 7 })
        val sha1 = refused(dest, sha, bytes.size.toLong())
        assertTrue(sha1.badContent)
        assertTrue(sha1.message!!.startsWith("sha256 не совпадает"))
        assertFalse(File(dest.path + ".part").exists())
        assertFalse(dest.exists())

        // The declared 1000 bytes is smaller than the real file, so download stops and names the
        // declared count in its message.
        val big = refused(dest, sha, 1000)
        assertTrue(big.badContent)
        assertEquals("файл больше заявленных 1000 байт", big.message)
        assertFalse(File(dest.path + ".part").exists())
        // Cut short: not bad content, and the .part stays to be resumed.
        val small = refused(dest, sha, bytes.size + 10L)
        assertFalse(small.badContent)
        assertTrue(File(dest.path + ".part").exists())

        // A URL the server does not have yields code 404 and is not bad content.
        val missing = refused(File(tmp.root, "x"), sha, 0, "${server.baseUrl}/files/none")
        assertEquals(404, missing.code)
        assertFalse(missing.badContent)
    }

    @Test
    fun failuresInWords() {
        val ctx = RuntimeEnvironment.getApplication()
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        val t = runCatching { HttpFetch.open("http://127.0.0.1:$closed/x").responseCode }.exceptionOrNull()!!
        assertEquals("Нет соединения с 127.0.0.1", HttpFetch.explain(ctx, t, "http://127.0.0.1:$closed/x"))
        assertEquals("HTTP 404", HttpFetch.explain(ctx, HttpFetch.FetchException("HTTP 404", 404), url))
        val conn = HttpFetch.open("${server.baseUrl}/files/none")
        // Reads at most 8 characters of the 404 body, which begins with {"error".
        assertEquals("""{"error"""", HttpFetch.readText(conn, 8))
        // 1_572_864 is 1.5 × 1_048_576, so mb divides by 1024² and prints one decimal.
        assertEquals("1.5", HttpFetch.mb(1_572_864))
    }
}
