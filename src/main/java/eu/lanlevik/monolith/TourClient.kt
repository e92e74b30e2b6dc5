/*
 * Calls the robot's tour HTTP endpoints and turns their JSON replies into TourStatus values.
 * status, start and stop each build a URL from the caller's base and pass it to request. request
 * opens a blocking connection, sends the optional JSON body, applies the 2xx plus ok:true rule,
 * and returns the body together with the reply's Date header. parseStatus then turns that body
 * into stops, a seq-sorted event log and language codes, resolving clip URLs against the same
 * base. The object holds no mutable state, so calls do not depend on each other.
 */
package eu.lanlevik.monolith

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the robot's tour HTTP API.
 *
 * Replies are JSON; success is a 2xx status with `{ok:true, ...}`, anything else is
 * reported as [TourHttpException] (or [IOException] on transport errors).
 * Every request carries the device code via [DeviceCode.addTo]; every successful reply
 * yields the server's Date header alongside the JSON body.
 *
 * Plain blocking `HttpURLConnection` — call off the main thread.
 */
object TourClient {

    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 10_000
    /**
     * start and stop wait up to 45 s for the reply, versus 10 s for status reads.
     */
    private const val ACTION_READ_TIMEOUT_MS = 45_000
    /**
     * Limit on how much of the reply is decoded: 262,144 bytes.
     */
    private const val MAX_BODY = 256 * 1024
    /**
     * Matches exactly two lowercase ASCII letters, e.g. "en" but not "EN" or "eng".
     */
    private val LANG = Regex("^[a-z]{2}$")

    /**
     * Reads the robot's state + the event log after `since`.
     * @throws IOException on transport errors.
     * @throws TourHttpException on non-2xx / `{ok:false}` replies.
     */
    fun status(baseUrl: String, since: Long?): TourStatus {
        // A null since leaves out the query, while since=42 gives base + "/tour/status?since=42".
        val (json, serverTimeMs) = request("GET", baseUrl + "/tour/status" +
            (if (since != null) "?since=$since" else ""), null, READ_TIMEOUT_MS)
        return parseStatus(json, baseUrl, serverTimeMs)
    }

    /**
     * Starts a tour. Body `{"tenant": ..., "languages": [...]}`; the reply's `status`
     * object is parsed into the returned state.
     */
    fun start(baseUrl: String, tenant: String, languages: List<String>): TourStatus {
        val body = JSONObject()
            .put("tenant", tenant)
            .put("languages", JSONArray(languages))
        val (j, serverTimeMs) = request("POST", baseUrl + "/tour/start", body, ACTION_READ_TIMEOUT_MS)
        // A reply without a status object parses as an empty object, so every field takes its
        // default, e.g. running false and no stops.
        val st = j.optJSONObject("status") ?: JSONObject()
        return parseStatus(st, baseUrl, serverTimeMs)
    }

    /** Stops the running tour. [home] = whether the robot should come back. */
    fun stop(baseUrl: String, home: Boolean): TourStatus {
        val (json, serverTimeMs) = request("POST", baseUrl + "/tour/stop",
            JSONObject().put("home", home), ACTION_READ_TIMEOUT_MS)
        return parseStopAnswer(json, baseUrl, serverTimeMs)
    }

    /** Parses a stop reply: its `status` object plus the top-level `cancel` and `home` fields. */
    internal fun parseStopAnswer(j: JSONObject, base: String, dateMs: Long): TourStatus {
        val st = j.optJSONObject("status") ?: JSONObject()
        // cancel and home are read from the top level of the reply, not from status, and are null
        // when absent or blank.
        return parseStatus(st, base, dateMs, str(j, "cancel"), str(j, "home"))
    }

    // ── transport ────────────────────────────────────────────────────────────

    /**
     * Performs a request, returning the JSON body and the server's Date header on success
     * (2xx + {ok:true}) or throwing [TourHttpException] / [IOException] otherwise.
     */
    private fun request(method: String, url: String, body: JSONObject?, readTimeoutMs: Int): Pair<JSONObject, Long> {
        val app = Core.app
        // A malformed URL, or one whose connection is not an HttpURLConnection, fails here before
        // the try below, so it gets the bad-URL message rather than HttpFetch.explain.
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection)
        } catch (t: Throwable) {
            throw IOException(app.getString(R.string.tour_bad_url, url), t)
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = readTimeoutMs
            conn.useCaches = false
            // Redirects are not followed, so a 3xx reply lands in the error branch below with its
            // own status code.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            DeviceCode.addTo(conn)
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count and
                // streams the body without internal buffering.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            // The body is cut to at most MAX_BODY bytes before decoding.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { stream ->
                    val bytes = stream.readBytes()
                    String(bytes, 0, minOf(bytes.size, MAX_BODY), Charsets.UTF_8)
                }.orEmpty()
            // An empty or unparseable body, including one from a null error stream, gives json
            // null instead of throwing.
            val json = runCatching { JSONObject(text) }.getOrNull()
            // Success needs all three: a 2xx status, a JSON object, and ok true. A 200 reply with
            // ok missing or false is treated as an error.
            if (code in 200..299 && json != null && json.optBoolean("ok", false)) {
                // conn.date is the Date header in epoch milliseconds, or 0 when the header is
                // absent.
                return json to conn.date
            }
            // Message priority is the reply's message, then its error, then a status-based text.
            // For example, a 404 with an HTML page gives the 404 string, a 500 with body "oops"
            // gives the sync_http text plus ": oops", and a 200 with {ok:false,message:"busy"}
            // gives "busy".
            val msg = json?.let { str(it, "message") ?: str(it, "error") } ?: when {
                code == 404 -> app.getString(R.string.tour_http_404)
                code in 200..299 -> app.getString(R.string.tour_not_json, text.trim().take(160))
                else -> app.getString(R.string.sync_http, code) + ": " + text.trim().take(160)
            }
            // The robot's error code prefers code over error, and is null when the reply was not
            // JSON.
            val errorCode = json?.let { str(it, "code") ?: str(it, "error") }
            throw TourHttpException(code, errorCode, msg)
        } catch (e: TourHttpException) {
            // Rethrown unchanged, because TourHttpException is itself a Throwable and the catch
            // below would otherwise wrap it and lose the status and error code.
            throw e
        } catch (t: Throwable) {
            throw IOException(HttpFetch.explain(app, t, url), t)
        } finally {
            // Runs on the early return and on every throw alike.
            conn.disconnect()
        }
    }

    /** True for a socket timeout within the first five links of the cause chain. */
    fun isTimeout(t: Throwable): Boolean =
        generateSequence(t) { it.cause }.take(5).any { it is SocketTimeoutException }

    /** Resolves a possibly-relative clip url against the robot's base. */
    private fun absolute(base: String, url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else base +
            (if (url.startsWith("/")) "" else "/") + url

    // ── parsing ──────────────────────────────────────────────────────────────

    private fun parseStatus(
        j: JSONObject, base: String, serverTimeMs: Long,
        stopCancel: String? = null, stopHome: String? = null,
    ): TourStatus {
        val stops = ArrayList<TourStop>()
        val sArr = j.optJSONArray("stops") ?: JSONArray()
        for (i in 0 until sArr.length()) {
            // Non-object entries are skipped, but index still defaults to the array position i, so
            // a stop after a skipped entry keeps its original position.
            val o = sArr.optJSONObject(i) ?: continue
            stops.add(
                TourStop(
                    index = o.optInt("index", i),
                    point = str(o, "point").orEmpty(),
                    label = str(o, "label").orEmpty(),
                    announcement = str(o, "announcement").orEmpty(),
                    clips = clips(o, base),
                )
            )
        }
        // Events without a non-negative `seq` are dropped; the rest are sorted by `seq`.
        val events = ArrayList<TourEvent>()
        val eArr = j.optJSONArray("events") ?: JSONArray()
        for (i in 0 until eArr.length()) {
            val o = eArr.optJSONObject(i) ?: continue
            // optLong gives -1 for a missing or non-numeric seq, which the next check then drops.
            val seq = o.optLong("seq", -1L)
            if (seq < 0) continue
            // optDouble yields NaN for an absent or unparseable t, which is stored as 0.0.
            events.add(
                TourEvent(
                    seq = seq,
                    type = str(o, "type").orEmpty(),
                    t = o.optDouble("t", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                    index = int(o, "index"),
                    announcement = str(o, "announcement"),
                    clips = clips(o, base),
                    skipped = o.optBoolean("skipped", false),
                )
            )
        }
        // The stop object supplies the current stop. stopIndex and stopAnnouncement are null when
        // it is missing.
        val stop = j.optJSONObject("stop")
        // stopsTotal falls back to the number of parsed stops when stops_total is absent. Events
        // are sorted by seq, and entries with equal seq stay in reply order.
        return TourStatus(
            boot = str(j, "boot").orEmpty(),
            seq = j.optLong("seq", 0L),
            running = j.optBoolean("running", false),
            state = str(j, "state").orEmpty(),
            loop = j.optInt("loop", 0),
            stopsTotal = j.optInt("stops_total", stops.size),
            stopIndex = stop?.let { int(it, "index") },
            stopAnnouncement = stop?.let { str(it, "announcement") },
            message = str(j, "message").orEmpty(),
            error = str(j, "error"),
            stops = stops,
            events = events.sortedBy { it.seq },
            languages = langs(j.optJSONArray("languages")),
            serverTimeMs = serverTimeMs,
            stopCancel = stopCancel,
            stopHome = stopHome,
        )
    }

    /** Parses a `clips` array, skipping entries without a two-letter `lang` or an http(s) `url`. */
    private fun clips(j: JSONObject, base: String): List<TourClip> {
        val arr = j.optJSONArray("clips") ?: return emptyList()
        val out = ArrayList<TourClip>()
        for (k in 0 until arr.length()) {
            val c = arr.optJSONObject(k) ?: continue
            // Entries whose lang or url is missing, null or blank are skipped.
            val lang = str(c, "lang") ?: continue
            val url = str(c, "url") ?: continue
            val abs = absolute(base, url)
            // The scheme check ignores case, but lang must already be lowercase.
            if (LANG.matches(lang) && (abs.startsWith("http://", true) || abs.startsWith("https://", true)))
                out.add(TourClip(lang, abs))
        }
        return out
    }

    /** Parses the robot's `languages` array, keeping only two-letter lowercase codes. */
    private fun langs(arr: JSONArray?): List<String> {
        arr ?: return emptyList()
        val out = ArrayList<String>()
        for (k in 0 until arr.length()) {
            // JSON null entries are skipped and other values are trimmed, so " en " is kept as
            // "en" while "EN" is dropped.
            val l = if (arr.isNull(k)) null else arr.optString(k).trim()
            if (l != null && LANG.matches(l)) out.add(l)
        }
        return out
    }

    /** String field coerced via optString so a wrong-typed value never throws; blank → null. */
    private fun str(j: JSONObject, key: String): String? =
        if (j.has(key) && !j.isNull(key)) j.optString(key).trim().takeIf(String::isNotEmpty) else null

    /** Int field coerced via optInt so a wrong-typed value never throws; absent → null. */
    private fun int(j: JSONObject, key: String): Int? =
        if (j.has(key) && !j.isNull(key)) j.optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE } else null
}
