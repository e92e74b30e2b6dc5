/*
 * Reports this device's state to the server from one background thread and acts on the replies.
 * The loop waits on a token queue with a timeout. A timeout or a "beat" token sends a POST with
 * the state and a log tail. An "update" token, or 30 minutes since the last check, fetches the
 * version file. A reply can carry a manifest hash, which goes to Syncer, and an open request,
 * which runs on the main thread. Only start() launches the loop; beatNow and checkUpdateNow just
 * enqueue tokens.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Пульс устройства для кабинета: шлёт состояние телефона, принимает хеш
 * манифеста и запросы на открытие, раз в полчаса проверяет обновление.
 */
class Heartbeat(private val ctx: Context, private val syncer: Syncer) {

    /** Был ли последний пульс успешным; null — пульса ещё не было. */
    @Volatile var online: Boolean? = null
        private set
    /**
     * Lets setOnline log a failure only when its text differs from the previous one; a success
     * stores null, so the next failure is logged again.
     */
    private var lastError: String? = null
    /**
     * Holds elapsedRealtime in ms; 0 means no check yet, so the first loop pass always checks for
     * an update.
     */
    private var lastUpdateCheck = 0L
    /** Будят пульс без ожидания очередного такта. */
    private val signal = LinkedBlockingQueue<String>()
    /**
     * Nothing in the class resets this field, so any start() after the first does nothing.
     */
    @Volatile private var thread: Thread? = null
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        // The lock makes concurrent start() calls create only one thread.
        synchronized(this) {
            if (thread != null) return
            val t = Thread({ loop() }, "monolith-heartbeat")
            t.isDaemon = true
            t.start()
            thread = t
        }
    }

    private fun loop() {
        var first = true
        while (true) {
            // Пока окошко показано — реже, закрытому — чаще.
            val shown = Reopen.shown(PromoOverlayService.isRunning, PromoOverlayService.mapsOpen)
            // The first pass waits 5 s. Later passes wait 60 s while the overlay is shown and 15 s
            // while it is not.
            val wait = if (first) FIRST_DELAY_MS else if (shown) INTERVAL_MS else CLOSED_INTERVAL_MS
            val got = try {
                // Returns the first queued token, or null when the wait times out. An interrupt
                // ends the loop and the thread.
                signal.poll(wait, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) { return }
            // Истёкшее ожидание — обычный такт пульса.
            val asked = HashSet<String>().apply {
                // A timeout counts as a beat. Tokens queued meanwhile are merged into the set, so
                // two beatNow calls plus one checkUpdateNow give one beat and one check. A wake by
                // "update" alone sends no beat.
                add(got ?: BEAT)
                signal.drainTo(this)
            }
            try {
                if (BEAT in asked) beat()
                // Обновления — по запросу или раз в полчаса.
                val now = SystemClock.elapsedRealtime()
                if (UPDATE in asked || lastUpdateCheck == 0L ||
                    now - lastUpdateCheck >= UPDATE_CHECK_MS) {
                    // The time is stored before the check runs, so a failing check still waits the
                    // full 30 minutes before the next one.
                    lastUpdateCheck = now
                    checkUpdate()
                }
            } catch (t: Throwable) {
                // Any failure is only logged, and the loop carries on.
                Core.log("Heartbeat: ${t.javaClass.simpleName}: ${t.message}")
            }
            first = false
        }
    }

    fun beatNow() {
        signal.offer(BEAT)
    }

    fun checkUpdateNow() {
        signal.offer(UPDATE)
    }

    private fun beat() {
        val server = Core.prefs.serverBase
        val url = "$server/api/robot/heartbeat"
        // A null key skips both the refusal check and the refusal record.
        val refusalKey = DeviceCode.refusalKey(server)
        // Код уже отклонён этим сервером — не стучимся.
        if (refusalKey != null &&
            Core.codeRefusal.blocked(refusalKey, SystemClock.elapsedRealtime())) return
        // The body is built first so its exact size can be given to setFixedLengthStreamingMode.
        val payload = body().toString().toByteArray(Charsets.UTF_8)
        var connection: HttpURLConnection? = null
        var failure: Throwable? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 20000
            connection.useCaches = false
            // Redirects are not followed, so a 3xx reply falls into the non-2xx error below.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            DeviceCode.addTo(connection)
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }

            val code = connection.responseCode
            val text = HttpFetch.readText(connection, MAX_BODY_BYTES)
            // Only a 401 whose JSON "error" is "unauthorized" records a refusal; other errors
            // never block later beats.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && refusalKey != null && errorCode(text) == "unauthorized") {
                // Сервер явно отказал коду — запоминаем отказ.
                Core.codeRefusal.refused(refusalKey, SystemClock.elapsedRealtime())
            }
            if (code !in 200..299) throw HttpFetch.FetchException(ctx.getString(R.string.sync_http, code), code)
            // A reply that is not valid JSON throws before setOnline(true), so it counts as
            // offline.
            val answer = JSONObject(text)
            setOnline(true, null)

            // A missing or JSON-null manifest_hash leaves the syncer alone.
            val served = if (answer.has("manifest_hash") && !answer.isNull("manifest_hash"))
                answer.optString("manifest_hash") else null
            // A hash is passed on only if it matches none of the current, target or rejected
            // manifests, so the same manifest is not requested again on every beat.
            if (served != null && served != syncer.current?.hash &&
                served != syncer.targetHash && served != syncer.rejectedHash) {
                syncer.serverHas(served, "heartbeat: на сервере ${served.take(12)}")
            }
            openRequested(answer)
        } catch (e: Throwable) {
            failure = e
        }
        // Disconnect has its own try. A failure here also marks the device offline, with an
        // explained message.
        try {
            connection?.disconnect()
        } catch (t: Throwable) {
            failure = t
        }
        if (failure != null) setOnline(false, HttpFetch.explain(ctx, failure, url))
    }

    /** Исполняет запрос кабинета на открытие Monolith, если он новый. */
    private fun openRequested(answer: JSONObject) {
        // The id is saved before the action is posted, so a repeated request with the same id is
        // ignored even if the action fails.
        val id = Reopen.request(answer, Core.prefs.openRequestDone) ?: return
        Core.prefs.openRequestDone = id
        main.post {
            // The decision and the service calls run on the main looper. An installer opened less
            // than 180 000 ms (3 min) ago counts as an install still in progress.
            val pending = Reopen.installing(PromoOverlayService.installerOpenedAt, SystemClock.elapsedRealtime(), PromoOverlayService.INSTALL_GRACE_MS)
            when (Reopen.onRequest(PromoOverlayService.isRunning, PromoOverlayService.mapsOpen, pending)) {
                Reopen.Do.ALREADY_OPEN -> Core.log("Кабинет: Monolith уже открыт (запрос $id)")
                Reopen.Do.INSTALLING -> Core.log("Кабинет: идёт установка обновления — Monolith не открываю (запрос $id)")
                Reopen.Do.BACK_FROM_MAPS -> {
                    Core.log("Кабинет: возвращаю Monolith из программы карт (запрос $id)")
                    PromoOverlayService.backFromMaps("кабинет, запрос $id")
                    // An extra beat reports the restored overlay without waiting for the next
                    // tick.
                    beatNow()
                }
                Reopen.Do.OPEN -> {
                    Core.log("Кабинет: открываю Monolith (запрос $id)")
                    PromoOverlayService.openByHand(ctx, "кабинет, запрос $id")
                }
                else -> {}
            }
        }
    }

    /**
     * Returns null for unparseable text or an empty or missing "error".
     */
    private fun errorCode(text: String): String? = try {
        JSONObject(text).optString("error").ifEmpty { null }
    } catch (e: Throwable) { null }

    private fun setOnline(value: Boolean, error: String?) {
        if (error != null && error != lastError) Core.log("Heartbeat: $error")
        lastError = error
        // Listeners are notified only when the flag actually changes.
        if (online != value) {
            online = value
            Core.notifyChanged(Core.CHANGED_SYNC)
        }
    }

    /** Тело пульса: состояние и хвост лога, урезанный под остаток предела тела. */
    fun body(): JSONObject {
        val j = state()
        val fixed = j.toString().toByteArray(Charsets.UTF_8).size
        val codes = listOf(Core.prefs.deviceCode).filter { it.isNotEmpty() }
        // Space left for the log: with a 1200-byte state, rest = 16384 − 16 − 1200 = 15168 bytes.
        // The selection also gets the device code when one is set.
        val rest = MAX_BODY_BYTES - LOG_KEY_BYTES - fixed
        val log = RecentLog.fit(RecentLog.pick(Core.log.lines(), codes), rest)
        // Если с логом тело всё же превысило предел — лог не шлём.
        if (log.isNotEmpty()) {
            j.put("log", JSONArray(log))
            // If the body still exceeds the limit after the log is added, the whole log is
            // dropped, not trimmed.
            if (j.toString().toByteArray(Charsets.UTF_8).size > MAX_BODY_BYTES) {
                j.remove("log")
            }
        }
        return j
    }

    private fun state(): JSONObject {
        val m = syncer.current
        val s = syncer.status
        val frame = Core.frame
        val showing = JSONObject()
            .put("kind", (frame?.kind ?: SceneKind.NONE).wire)
            .put("stop", frame?.stop?.id ?: JSONObject.NULL)
            .put("media", frame?.item?.media?.id ?: JSONObject.NULL)
        // Error texts are cut to 300 characters. A missing manifest, frame or display target is
        // sent as JSON null.
        return JSONObject()
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", 9)
            .put("manifest_version", m?.manifest?.version ?: JSONObject.NULL)
            .put("manifest_hash", m?.hash ?: JSONObject.NULL)
            .put("sync", JSONObject()
                .put("state", s.state.wire)
                .put("done_bytes", s.doneBytes)
                .put("total_bytes", s.totalBytes)
                .put("error", s.error?.take(300) ?: JSONObject.NULL))
            .put("display", JSONObject()
                .put("big_screen", Core.bigScreenShown)
                .put("target", Core.contentDisplay ?: JSONObject.NULL))
            .put("free_bytes", Core.store.usableSpace())
            .put("volume", Core.prefs.videoVolume)
            .put("showing", showing)
            .put("overlay", overlay())
            .put("last_error", Core.lastError?.take(300) ?: JSONObject.NULL)
    }

    /** Состояние окошка для кабинета. */
    private fun overlay(): JSONObject {
        val prefs = Core.prefs
        return Reopen.overlayJson(PromoOverlayService.isRunning, prefs.closedByOperator,
            prefs.autostart, prefs.closedAt, SystemClock.elapsedRealtime(), PromoOverlayService.mapsOpen)
    }

    private fun checkUpdate() {
        val url = "${Core.prefs.serverBase}/monolith.version.json"
        try {
            val connection = HttpFetch.open(url)
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val info = VersionInfo.parse(
                        HttpFetch.readText(connection, MAX_BODY_BYTES)
                    )
                    // Та же версия обновлением не считается.
                    Core.updateInfo = info?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
                } else {
                    // Any status other than 200 clears a previously found update.
                    Core.updateInfo = null
                }
            } finally { connection.disconnect() }
        } catch (e: Throwable) {
            // Сбой проверки обновления молча пропускаем.
        }
    }

    companion object {
        private const val BEAT = "beat"
        const val CLOSED_INTERVAL_MS = 15_000L
        private const val FIRST_DELAY_MS = 5_000L
        const val INTERVAL_MS = 60_000L
        private const val LOG_KEY_BYTES = 16
        const val MAX_BODY_BYTES = 16384
        private const val UPDATE = "update"
        /**
         * 30 minutes between automatic update checks.
         */
        const val UPDATE_CHECK_MS = 1_800_000L
    }
}
