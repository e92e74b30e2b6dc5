/*
 * Plain HTTP helpers shared by the sync, the heartbeat, the updater and the tour: open a
 * connection, read a limited body, download a file and put a failure into words. A download goes
 * into the .part sibling of its file (SyncFile.PART), resumes a .part that is already there with a
 * Range request, and becomes the file only once its size and sha256 match. A .part whose bytes
 * are wrong is deleted and reported with badContent, so the next try starts from empty.
 */
package eu.lanlevik.monolith

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.util.Locale
import javax.net.ssl.SSLException

/** Сетевые запросы: соединение, чтение ответа, докачка файлов, тексты ошибок. */
object HttpFetch {

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 20_000

    /**
     * A failure with a text ready for the screen. [code] is the HTTP status when there was one;
     * [badContent] marks a file that arrived but whose size or sha256 is wrong.
     */
    class FetchException(message: String, val code: Int? = null, val badContent: Boolean = false) :
        IOException(message)

    /**
     * Opens [url] with the timeouts, an Accept of any type (replaced by [headers] when they name
     * Accept) and the device code where DeviceCode allows it. Redirects are not followed, so the
     * code never travels to another origin; a 3xx is the caller's status code like any other.
     */
    fun open(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.useCaches = false
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Accept", "*/*")
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        DeviceCode.addTo(conn)
        return conn
    }

    /**
     * The body as UTF-8, at most [maxBytes] bytes of it: the response body for 2xx, the error body
     * otherwise; "" when there is none. A longer body is cut.
     */
    fun readText(conn: HttpURLConnection, maxBytes: Int): String {
        val stream = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
            ?: return ""
        val bytes = stream.use { input ->
            val buf = ByteArray(maxBytes.coerceAtLeast(0))
            var n = 0
            while (n < buf.size) {
                val r = input.read(buf, n, buf.size - n)
                if (r < 0) break
                n += r
            }
            buf.copyOf(n)
        }
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Downloads [url] into [dest] through `dest.part`. A .part already there is resumed with a
     * Range request; a server that answers 200 instead sends the whole file again, and 416 means
     * the .part already holds everything. [onProgress] gets the bytes of this file on disk so far,
     * resumed bytes included, and may throw to stop the download; the .part then stays for the
     * next try. [bytes] ≤ 0 means the size is unknown and only the sha256 is checked.
     *
     * @throws FetchException with [FetchException.badContent] when the size or sha256 is wrong.
     */
    fun download(url: String, dest: File, sha256: String, bytes: Long, onProgress: (Long) -> Unit) {
        val dir = dest.absoluteFile.parentFile
        if (dir != null && !dir.isDirectory && !dir.mkdirs()) throw FetchException("не создать папку ${dir.path}")
        val part = File(dest.path + SyncFile.PART)
        var have = if (part.isFile) part.length() else 0L

        // A .part that already holds the declared size only needs checking.
        if (bytes <= 0 || have < bytes) {
            val conn = open(url, headers = if (have > 0) mapOf("Range" to "bytes=$have-") else emptyMap())
            try {
                val code = conn.responseCode
                when {
                    code == HttpURLConnection.HTTP_PARTIAL && have > 0 -> {
                        // The range must start where the .part ends; otherwise the next try starts over.
                        if (conn.getHeaderField("Content-Range")?.startsWith("bytes $have-") != true) {
                            part.delete()
                            throw FetchException("сервер прислал не тот кусок файла")
                        }
                    }
                    code == HttpURLConnection.HTTP_OK -> have = 0L
                    code == 416 && have > 0 -> {}
                    else -> throw FetchException("HTTP $code", code)
                }
                if (code != 416) {
                    onProgress(have)
                    conn.inputStream.use { input ->
                        FileOutputStream(part, have > 0).use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val r = input.read(buf)
                                if (r < 0) break
                                out.write(buf, 0, r)
                                have += r
                                if (bytes > 0 && have > bytes) {
                                    out.close()
                                    part.delete()
                                    throw FetchException("файл больше заявленных $bytes байт", badContent = true)
                                }
                                onProgress(have)
                            }
                        }
                    }
                    // The connection ended early: the .part is kept and resumed next time.
                    if (bytes > 0 && have < bytes) throw FetchException("файл оборван: $have из $bytes байт")
                }
            } finally {
                conn.disconnect()
            }
        }

        if (bytes > 0 && part.length() != bytes) {
            part.delete()
            throw FetchException("размер ${part.length()} вместо $bytes байт", badContent = true)
        }
        val got = sha256Of(part)
        if (!got.equals(sha256, ignoreCase = true)) {
            part.delete()
            throw FetchException("sha256 не совпадает (${got.take(12)} вместо ${sha256.take(12)})", badContent = true)
        }
        if (!part.renameTo(dest)) {
            dest.delete()
            if (!part.renameTo(dest)) throw FetchException("не сохранить ${dest.path}")
        }
    }

    /**
     * A failure in words: the net_* text for a missing host, no connection, a timeout, TLS or an
     * interrupt (each given the host of [url]), otherwise the exception's own message.
     */
    fun explain(ctx: Context, t: Throwable, url: String): String {
        val host = try { URL(url).host } catch (e: Exception) { null }?.takeIf { it.isNotEmpty() } ?: url
        // The cause chain is searched too, since TLS and socket errors often come wrapped.
        for (c in generateSequence(t) { it.cause }.take(5)) {
            val id = when (c) {
                is FetchException -> break
                is UnknownHostException -> R.string.net_unknown_host
                is SocketTimeoutException -> R.string.net_timeout
                is SSLException, is CertificateException -> R.string.net_ssl
                is SocketException -> R.string.net_no_connect
                is InterruptedIOException, is InterruptedException -> R.string.net_interrupted
                else -> continue
            }
            return ctx.getString(id, host)
        }
        return t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
    }

    /** Megabytes with one decimal for the status lines, e.g. 1572864 → "1.5". */
    fun mb(bytes: Long): String = String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0))

    private fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val r = input.read(buf)
                if (r < 0) break
                md.update(buf, 0, r)
            }
        }
        return md.digest().toHex()
    }
}
