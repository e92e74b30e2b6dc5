/*
 * A stand-in for Monolith's server, for the start and the tests. The real server runs tours on the
 * robot itself, so it is not rebuilt here, only stood in for: this one serves on 127.0.0.1 with the
 * JDK's own HTTP server (port 0 = a free port), in the JVM of whoever starts it, what the app asks
 * of its server, from a content folder the user gives it.
 *
 * The folder holds content.json and the files it names. content.json is the manifest as a person
 * writes it: file names of the folder stand where the published manifest has media ids (brand.logo,
 * route.stops[].media, playlists.*[].media) and clip hashes (route.stops[].clips, route.phrases[]
 * .clips, by language); every other field goes out as written. publish() turns it into the
 * published manifest: media ids, sha256, sizes and URLs are computed from the files, the version
 * grows whenever the result changes (stamped with its published_at), and the hash is that of the
 * manifest text. Files are served from the folder as they are at the moment of the request, so a
 * file changed after publishing is served with bytes that no longer match its published sha256.
 *
 * A tour walks the route published when it starts: starting, then to_stop and at_stop (with an
 * "arrived" event that carries the stop's announcement and clips) for each stop, returning, and
 * then it is no longer running; [timing] sets how long each part lasts.
 *
 * The app's side: GET /api/robot/manifest, POST /api/robot/heartbeat, GET /files/<name>,
 * GET /monolith.version.json and /monolith.apk, GET /tour/status?since=, POST /tour/start and
 * /tour/stop. The desk's side, for a person or a test: POST /desk/publish, /desk/open and
 * /desk/tour/start, GET /desk/robot (the last heartbeat); or the methods of the same names.
 */
package eu.lanlevik.monolith.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(
    private val contentDir: File,
    private val port: Int = 0,
    private val log: (String) -> Unit = { println("Сервер: $it") },
) {
    /** How long each part of a tour lasts, ms. */
    data class Timing(val startMs: Long = 2_000, val driveMs: Long = 6_000, val dwellMs: Long = 10_000)

    /** One publication: the manifest object, its text's sha256 and its body without the version. */
    private class Published(val hash: String, val version: Long, val body: String, val manifest: JSONObject)

    /** When set, /api/ requests must carry this code in the X-Lanlevik-Device header, else 401. */
    @Volatile var deviceCode: String? = null
    @Volatile var timing = Timing()
    val versionCode = 10L
    val versionName = "1.0.9"

    /** E.g. http://127.0.0.1:40123; known once [start] has run. */
    lateinit var baseUrl: String
        private set
    /** The last heartbeat body the robot sent. */
    @Volatile var lastBeat: JSONObject? = null
        private set

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var apk: File? = null
    private var published: Published? = null
    private var lastVersion = 0L
    @Volatile private var openId: String? = null

    // Tour: phase -1 is no tour, 0 starting, 1 + 2i driving to stop i, 2 + 2i at stop i,
    // 1 + 2n returning (n stops).
    private val boot = "boot-" + System.currentTimeMillis().toString(36)
    private var seq = 0L
    private val events = ArrayList<JSONObject>()
    private var tourStops = JSONArray()
    private var tourLangs = emptyList<String>()
    private var phase = -1
    private var phaseEnd = 0L
    private var endMessage = "Тур не идёт"

    /** Binds to 127.0.0.1, builds the APK and publishes the folder if it holds content.json. */
    fun start(): StandInServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-http").apply { isDaemon = true } }
        server.executor = threads
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        pool = threads
        baseUrl = "http://127.0.0.1:${server.address.port}"
        apk = buildApk()
        if (File(contentDir, CONTENT).isFile) publish()
        log("слушаю $baseUrl, папка ${contentDir.absolutePath}")
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        apk?.parentFile?.deleteRecursively()
    }

    /**
     * Publishes the folder's content.json again; without one nothing is published (404
     * manifest_missing). Returns the hash, or null. A missing or misnamed file throws and leaves
     * the previous publication in force.
     */
    @Synchronized fun publish(): String? {
        val file = File(contentDir, CONTENT)
        if (!file.isFile) {
            published = null
            log("публикация снята: нет $CONTENT")
            return null
        }
        val m = manifestOf(JSONObject(file.readText()))
        val body = m.toString()
        val old = published
        val version = if (old != null && old.body == body) old.version else ++lastVersion
        m.put("version", version)
        // Stamped when the version is made, unless content.json gives its own.
        if (!m.has("published_at")) m.put("published_at", if (old?.version == version) old.manifest.getString("published_at")
            else java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString())
        val hash = sha256(m.toString().toByteArray())
        published = Published(hash, version, body, m)
        if (old?.hash != hash) log("опубликована версия $version (${hash.take(12)})")
        return hash
    }

    /** Raises an open request, as the desk does; heartbeat answers carry it from now on. */
    fun openRequest(): String = ("open-" + System.currentTimeMillis().toString(36)).also {
        openId = it
        log("запрос на открытие $it")
    }

    /** Starts a tour over the published route in [languages] (the manifest's when none fit). */
    @Synchronized fun startTour(languages: List<String> = emptyList()): JSONObject {
        val now = System.currentTimeMillis()
        advance(now)
        val m = published?.manifest ?: return refusal("no_route", "Маршрут не опубликован")
        if (phase >= 0) return refusal("busy", "Тур уже идёт")
        val all = m.getJSONArray("languages").let { a -> (0 until a.length()).map { a.getString(it) } }
        tourLangs = languages.filter { it in all }.distinct().ifEmpty { all }
        val clips = m.getJSONObject("clips")
        val stops = m.getJSONObject("route").getJSONArray("stops")
        tourStops = JSONArray((0 until stops.length()).map { i ->
            val s = stops.getJSONObject(i)
            val c = s.optJSONObject("clips") ?: JSONObject()
            // ?v= names the clip's sha256, so the app can play the copy it has synced.
            val urls = tourLangs.filter { c.has(it) }.map { l ->
                val sha = c.getString(l)
                JSONObject().put("lang", l).put("url", clips.getJSONObject(sha).getString("url") + "?v=" + sha.take(16))
            }
            JSONObject().put("index", i).put("point", s.optString("point")).put("label", s.optString("label"))
                .put("announcement", s.getString("id")).put("clips", JSONArray(urls))
        })
        enter(0, now)
        log("тур: старт, ${tourStops.length()} остановки, языки ${tourLangs.joinToString()}")
        return JSONObject().put("ok", true).put("message", "Тур запущен").put("status", tourStatus())
    }

    /** Stops a running tour; [home] sends the robot home as well. */
    @Synchronized fun stopTour(home: Boolean): JSONObject {
        val now = System.currentTimeMillis()
        advance(now)
        val was = phase >= 0
        if (was) {
            phase = -1
            endMessage = "Тур остановлен"
            event("stopped", now)
            log("тур: остановлен${if (home) ", робот едет домой" else ""}")
        }
        return JSONObject().put("ok", true).put("message", if (was) "Тур остановлен" else "Тур не шёл")
            .put("cancel", if (was) "ok" else "none").put("home", if (home) "sent" else JSONObject.NULL)
            .put("status", tourStatus())
    }

    /** The tour's state, with the events after [since] (all kept events when null). */
    @Synchronized fun tourStatus(since: Long? = null): JSONObject {
        advance(System.currentTimeMillis())
        val n = tourStops.length()
        val i = when {
            phase <= 0 -> null
            phase % 2 == 1 -> (phase - 1) / 2
            else -> phase / 2 - 1
        }?.takeIf { it < n }
        val state = when {
            phase < 0 -> "idle"
            phase == 0 -> "starting"
            i == null -> "returning"
            phase % 2 == 1 -> "to_stop"
            else -> "at_stop"
        }
        val message = when (state) {
            "idle" -> endMessage
            "starting" -> "Тур начинается"
            "returning" -> "Возвращаюсь к началу маршрута"
            "to_stop" -> "Еду к остановке ${i!! + 1} из $n"
            else -> "Остановка ${i!! + 1} из $n"
        }
        val stop = i?.let { JSONObject().put("index", it).put("announcement", tourStops.getJSONObject(it).getString("announcement")) }
        return JSONObject().put("ok", true).put("boot", boot).put("seq", seq).put("running", phase >= 0)
            .put("state", state).put("loop", if (phase >= 0) 1 else 0).put("stops_total", n)
            .put("stop", stop ?: JSONObject.NULL).put("message", message).put("error", JSONObject.NULL)
            .put("stops", tourStops).put("languages", JSONArray(tourLangs))
            .put("events", JSONArray(events.filter { it.getLong("seq") > (since ?: -1L) }.takeLast(MAX_EVENTS)))
    }

    // ---- the tour's course --------------------------------------------------

    /** Moves through every part of the tour that has ended by [now], each at its own time. */
    private fun advance(now: Long) {
        while (phase >= 0 && now >= phaseEnd) enter(phase + 1, phaseEnd)
    }

    private fun enter(p: Int, at: Long) {
        val n = tourStops.length()
        if (p > 1 + 2 * n) {
            phase = -1
            endMessage = "Тур завершён"
            event("loop_done", at)
            log("тур: завершён")
            return
        }
        phase = p
        phaseEnd = at + when {
            p == 0 -> timing.startMs
            p % 2 == 1 -> timing.driveMs
            else -> timing.dwellMs
        }
        if (p == 0) event("loop_started", at)
        if (p > 0 && p % 2 == 0) {
            val s = tourStops.getJSONObject(p / 2 - 1)
            event("arrived", at).put("index", p / 2 - 1).put("announcement", s.getString("announcement"))
                .put("clips", s.getJSONArray("clips")).put("skipped", false)
            log("тур: прибыл к остановке ${p / 2} из $n (${s.getString("announcement")})")
        }
    }

    private fun event(type: String, at: Long): JSONObject =
        JSONObject().put("seq", ++seq).put("type", type).put("t", at / 1000.0).also {
            events += it
            if (events.size > MAX_EVENTS) events.removeAt(0)
        }

    private fun refusal(error: String, message: String): JSONObject =
        JSONObject().put("ok", false).put("error", error).put("message", message)

    // ---- publishing -----------------------------------------------------------

    /** content.json with file names turned into media ids and clip hashes, media and clips added. */
    private fun manifestOf(content: JSONObject): JSONObject {
        val media = JSONObject()
        val clips = JSONObject()
        fun file(name: String) = File(contentDir, name).takeIf { NAME.matches(name) && it.isFile }
            ?: throw IllegalStateException("в папке нет файла «$name»")
        fun mediaId(name: String): String {
            val f = file(name)
            val sha = sha256(f.readBytes())
            val kind = if (f.extension.lowercase() in VIDEO) "video" else "image"
            return "m-${sha.take(12)}".also {
                media.put(it, JSONObject().put("kind", kind).put("url", url(name)).put("sha256", sha).put("bytes", f.length()))
            }
        }
        fun clipShas(o: JSONObject?) = o?.keys()?.asSequence()?.toList()?.forEach { lang ->
            val f = file(o.getString(lang))
            val sha = sha256(f.readBytes())
            clips.put(sha, JSONObject().put("lang", lang).put("url", url(f.name)).put("bytes", f.length()))
            o.put(lang, sha)
        }
        fun list(a: JSONArray?) = a?.let { (0 until it.length()).map(it::getJSONObject) }.orEmpty()

        val m = JSONObject(content.toString()).put("schema", 1)
        m.optJSONObject("brand")?.let { b -> b.optString("logo").takeIf { it.isNotEmpty() }?.let { b.put("logo", mediaId(it)) } }
        val route = m.optJSONObject("route")
        for (s in list(route?.optJSONArray("stops"))) {
            s.optString("media").takeIf { it.isNotEmpty() }?.let { s.put("media", mediaId(it)) }
            clipShas(s.optJSONObject("clips"))
        }
        for (p in list(route?.optJSONArray("phrases"))) clipShas(p.optJSONObject("clips"))
        val playlists = m.optJSONObject("playlists")
        for (key in listOf("idle", "driving")) {
            for (item in list(playlists?.optJSONArray(key))) item.put("media", mediaId(item.getString("media")))
        }
        return m.put("media", media).put("clips", clips)
    }

    private fun url(name: String) = "$baseUrl/files/$name"

    /** A package file of this app with a higher version code, made by aapt into a temp folder. */
    private fun buildApk(): File? {
        val dir = Files.createTempDirectory("stand-in-apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            |    package="eu.lanlevik.monolith" android:versionCode="$versionCode" android:versionName="$versionName">
            |  <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="35"/>
            |  <application android:label="Monolith"/>
            |</manifest>
            |""".trimMargin())
        val out = File(dir, "monolith.apk")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", FRAMEWORK_RES, "-F", out.path)
            .redirectErrorStream(true).start()
        val said = p.inputStream.readBytes().decodeToString()
        if (p.waitFor() == 0 && out.isFile) return out
        log("APK не собран (aapt): $said")
        return null
    }

    // ---- HTTP ---------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val post = ex.requestMethod == "POST"
            val code = deviceCode
            when {
                path.startsWith("/api/") && code != null && ex.requestHeaders.getFirst(DEVICE_HEADER) != code ->
                    send(ex, 401, JSONObject().put("error", "unauthorized").put("message", "код устройства не подходит"))
                path == "/api/robot/manifest" -> manifest(ex)
                path == "/api/robot/heartbeat" && post -> {
                    val b = body(ex)
                    lastBeat = b
                    log("пульс: версия ${b.opt("app_version")}, манифест ${b.opt("manifest_hash")?.toString()?.take(12)}, " +
                        "синхронизация ${b.optJSONObject("sync")?.opt("state")}")
                    send(ex, 200, JSONObject().put("ok", true)
                        .put("manifest_hash", synchronized(this) { published?.hash } ?: JSONObject.NULL)
                        .put("open_request", openId ?: JSONObject.NULL))
                }
                path.startsWith("/files/") -> serve(ex, path.removePrefix("/files/").takeIf(NAME::matches)?.let { File(contentDir, it) })
                path == "/monolith.apk" -> serve(ex, apk)
                path == "/monolith.version.json" -> apk?.let {
                    send(ex, 200, JSONObject().put("version_name", versionName).put("version_code", versionCode)
                        .put("sha256", sha256(it.readBytes())).put("bytes", it.length()))
                } ?: send(ex, 404, JSONObject().put("error", "not_found"))
                path == "/tour/status" -> send(ex, 200,
                    tourStatus(Regex("""(?:^|&)since=(\d+)""").find(ex.requestURI.query.orEmpty())?.groupValues?.get(1)?.toLong()))
                path == "/tour/start" && post -> {
                    val b = body(ex)
                    val client = synchronized(this) { published?.manifest?.optString("client") }
                    answer(ex, if (client != null && b.optString("tenant") != client)
                        refusal("unknown_tenant", "Клиент «${b.optString("tenant")}» на этом роботе не опубликован")
                    else startTour(languages(b)))
                }
                path == "/tour/stop" && post -> answer(ex, stopTour(body(ex).optBoolean("home")))
                // What the desk does from outside.
                path == "/desk/tour/start" && post -> answer(ex, startTour(languages(body(ex))))
                path == "/desk/open" && post -> send(ex, 200, JSONObject().put("ok", true).put("open_request", openRequest()))
                path == "/desk/publish" && post -> send(ex, 200, JSONObject().put("ok", true).put("hash", publish() ?: JSONObject.NULL))
                path == "/desk/robot" -> send(ex, 200, lastBeat ?: JSONObject())
                else -> send(ex, 404, JSONObject().put("error", "not_found"))
            }
        } catch (t: Throwable) {
            runCatching { send(ex, 500, JSONObject().put("error", "server_error").put("message", "${t.javaClass.simpleName}: ${t.message}")) }
        } finally {
            ex.close()
        }
    }

    private fun manifest(ex: HttpExchange) {
        val p = synchronized(this) { published }
            ?: return send(ex, 404, JSONObject().put("error", "manifest_missing"))
        ex.responseHeaders.add("ETag", "\"${p.hash}\"")
        if (ex.requestHeaders.getFirst("If-None-Match")?.trim()?.removeSurrounding("\"") == p.hash) {
            ex.sendResponseHeaders(304, -1)
            return
        }
        send(ex, 200, JSONObject().put("hash", p.hash).put("version", p.version).put("manifest", p.manifest))
    }

    /** A file with Range support ("bytes=N-" or "bytes=N-M"), so a .part download can resume. */
    private fun serve(ex: HttpExchange, f: File?) {
        if (f == null || !f.isFile) return send(ex, 404, JSONObject().put("error", "not_found"))
        val size = f.length()
        val range = Regex("""bytes=(\d+)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range")?.trim().orEmpty())
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        if (range != null && (from >= size || to < from)) {
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            return send(ex, 416, JSONObject().put("error", "range"))
        }
        ex.responseHeaders.add("Content-Type", TYPES[f.extension.lowercase()] ?: "application/octet-stream")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/$size")
        val length = to - from + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (length > 0) length else -1)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }

    private fun answer(ex: HttpExchange, j: JSONObject) = send(ex, if (j.optBoolean("ok")) 200 else 409, j)

    private fun send(ex: HttpExchange, code: Int, j: JSONObject) {
        val bytes = j.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun body(ex: HttpExchange): JSONObject =
        ex.requestBody.readBytes().decodeToString().trim().let { if (it.isEmpty()) JSONObject() else JSONObject(it) }

    private fun languages(b: JSONObject): List<String> =
        b.optJSONArray("languages")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val CONTENT = "content.json"
        const val DEVICE_HEADER = "X-Lanlevik-Device"
        const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
        private const val MAX_EVENTS = 50
        private val NAME = Regex("""^[A-Za-z0-9_-][A-Za-z0-9._-]*$""")
        private val VIDEO = setOf("mp4", "m4v", "3gp", "webm", "mkv")
        private val TYPES = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "webp" to "image/webp",
            "mp4" to "video/mp4", "mp3" to "audio/mpeg", "apk" to "application/vnd.android.package-archive")
    }
}

/** Runs the stand-in alone: arguments are the content folder and the port. */
fun main(args: Array<String>) {
    val server = StandInServer(File(args.getOrElse(0) { "stubs/content" }), args.getOrNull(1)?.toInt() ?: 8765).start()
    println("Сервер: ${server.baseUrl} — остановка Ctrl+C")
    Thread.currentThread().join()
}
