/*
 * Keeps the robot's local content in step with the manifest the desktop publishes. A single
 * background thread waits on a queue of reasons, or for a one-minute timeout. It then runs one
 * cycle: ask for the manifest with If-None-Match, choose a target revision, download the missing
 * files into the store, and commit the target only once every file is on disk. The public calls
 * only set volatile fields and enqueue a reason, so badFiles, missingLogged and lastProgressAt are
 * touched by the sync thread alone. Every status change goes through setStatus, which notifies
 * only on a real change. No cycle runs until start is called.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Pulls the manifest published for this robot and downloads its files.
 *
 * A single daemon thread. It wakes every minute, and immediately when a check is requested.
 */
class Syncer(private val ctx: Context, private val store: ContentStore) {

    enum class State(val wire: String) { NONE("none"), OK("ok"), DOWNLOADING("downloading"), ERROR("error") }

    /**
     * Status is an immutable snapshot that is always replaced as a whole. Data-class equality is
     * what setStatus uses to decide whether to notify. The byte counters and targetVersion are
     * filled only while downloading, or for an error raised during a download; otherwise they stay
     * at 0 or null.
     */
    data class Status(
        val state: State,
        val doneBytes: Long = 0,
        val totalBytes: Long = 0,
        val error: String? = null,
        /** true/false — the server was/was not reached on the last check; null — there is no data. */
        val online: Boolean? = null,
        /** the last check of the robot, elapsedRealtime. */
        val checkedAt: Long = 0,
        /** the version being downloaded. */
        val targetVersion: Long? = null,
    )

    /**
     * Each wake-up takes only the first reason and clears the rest, so a burst of requests
     * collapses into one cycle. A reason offered while a cycle is running triggers one more cycle
     * afterwards.
     */
    private val queue = LinkedBlockingQueue<String>()
    /**
     * Read and written under synchronized(this) in start, so a second start returns without
     * creating another thread.
     */
    @Volatile private var thread: Thread? = null

    /** The committed manifest, also kept on disk. */
    @Volatile var current: PublishedManifest? = store.loadCurrent(); private set

    /** The state of the last check or download. */
    @Volatile var status: Status = Status(if (current == null) State.NONE else State.OK); private set

    /** The new version is fetched here; it is only committed to `current` after all files are downloaded. */
    @Volatile private var target: PublishedManifest? = null

    /** The hash the desktop just announced via push; a download of another hash is stopped. */
    @Volatile private var newerOnServer: String? = null

    /** A manifest that could not be accepted. */
    @Volatile private var rejected: Rejected? = null

    /** An explicit retry on the screen is consumed by the next cycle, not lost from the queue. */
    @Volatile private var retryWaitsNow = false

    /** Files that failed checksum/size recently. */
    private val badFiles = HashMap<String, BadFile>()

    /** Whether the missing manifest has already been logged — otherwise, every 404 would repeat the same entry. */
    private var missingLogged = false

    /**
     * The elapsedRealtime of the last published progress status, used by progress to throttle
     * updates.
     */
    private var lastProgressAt = 0L

    val targetHash: String? get() = target?.hash
    val rejectedHash: String? get() = rejected?.hash

    /**
     * Directories are ensured before the thread exists, so the first cycle can use the store. The
     * reason is offered outside the lock so the first check runs at once instead of after
     * INTERVAL_MS. Reasons queued before start are merged into that first cycle.
     */
    fun start() {
        synchronized(this) {
            if (thread != null) return
            store.ensureDirs()
            thread = Thread({ loop() }, "monolith-sync").apply { isDaemon = true; start() }
        }
        requestNow("старт")
    }

    /** Check now. The reason may appear in the log. */
    fun requestNow(reason: String) { queue.offer(reason) }

    /** It is known that the desktop has a revision with a different hash: fetch the manifest immediately. */
    fun serverHas(hash: String, reason: String) {
        // The hash is set before the reason is queued. This means a download already running can
        // see it through superseded() and stop, even before the next cycle starts.
        newerOnServer = hash
        queue.offer(reason)
    }

    /**
     * Drops the backoff of broken files and the rejected manifest, then checks at once.
     */
    fun retryNow(reason: String) {
        // The flag is consumed by the next cycle, which then clears badFiles. Rejected is cleared
        // here at once, so that cycle sends the target or current hash instead of the rejected one
        // and can receive the manifest again.
        retryWaitsNow = true
        rejected = null
        queue.offer(reason)
    }

    private fun loop() {
        while (true) {
            val reason = try {
                // A null from poll means the timeout elapsed, and the cycle runs with a timer
                // reason. An interrupt ends the thread.
                queue.poll(INTERVAL_MS, TimeUnit.MILLISECONDS) ?: "таймер"
            } catch (e: InterruptedException) {
                return
            }
            queue.clear()
            try {
                cycle(reason)
            } catch (t: Throwable) {
                // An error of one cycle must not stop the loop.
                val msg = HttpFetch.explain(ctx, t, Core.prefs.serverBase)
                Core.log("Синхронизация: ошибка — $msg")
                // copy keeps the previous byte counts, online flag, checkedAt and targetVersion;
                // only the state and the message change.
                setStatus(status.copy(state = State.ERROR, error = msg))
            }
        }
    }

    private fun cycle(reason: String) {
        val base = Core.prefs.serverBase
        val url = "$base/api/robot/manifest"

        // An explicit retry forgets the backoff of broken files.
        if (retryWaitsNow) {
            retryWaitsNow = false
            badFiles.clear()
        }

        val nowElapsed = SystemClock.elapsedRealtime()
        // A rejection counts only for REJECTED_RETRY_MS. For example, rejected at 1,000,000 ms and
        // checked at 4,600,000 ms, the difference of 3,600,000 is not below the limit, so the
        // normal hash is sent again.
        val rejectedNow = rejected?.takeIf { nowElapsed - it.at < REJECTED_RETRY_MS }

        // The hash of a recently rejected manifest is sent so the server answers 304 instead of resending it.
        val versionHash = rejectedNow?.hash ?: (target ?: current)?.hash
        val headers = HashMap<String, String>().apply {
            put("Accept", "application/json")
            if (versionHash != null) put("If-None-Match", "\"$versionHash\"")
        }

        var err: String? = null
        var online: Boolean? = status.online

        val codeKey = DeviceCode.refusalKey(base)
        // While the device code for this server is recently refused, no request is made. Online
        // keeps its previous value and newerOnServer stays set.
        if (codeKey != null && Core.codeRefusal.blocked(codeKey, nowElapsed)) {
            err = ctx.getString(R.string.sync_code_wait)
        } else {
            // Cleared before the fetch, so only a push arriving after this point can stop the
            // download this cycle may start.
            newerOnServer = null

            try {
                val conn = HttpFetch.open(url, "GET", headers)
                try {
                    online = true
                    when (conn.responseCode) {
                        HttpURLConnection.HTTP_NOT_MODIFIED -> {
                            missingLogged = false
                            // On 304 the stored rejection reason, if still within its window, is
                            // reported as the error; target is left unchanged.
                            err = rejectedNow?.why
                        }

                        HttpURLConnection.HTTP_OK -> {
                            // A parse failure records the hash of the raw body as rejected before
                            // rethrowing. For the next hour that hash is sent as If-None-Match,
                            // and the outer catch reports the message with online true.
                            val raw = HttpFetch.readText(conn, 1052672)
                            val m = try {
                                PublishedManifest.parse(raw)
                            } catch (e: ManifestException) {
                                // A visibly rejected manifest should not be constantly re-downloaded.
                                PublishedManifest.hashOf(raw)?.let {
                                    rejected = Rejected(it, ctx.getString(R.string.sync_bad_manifest, e.message ?: "?"), SystemClock.elapsedRealtime())
                                }
                                throw e
                            }
                            rejected = null
                            missingLogged = false
                            // Equal to current: any pending target is dropped. New hash: it
                            // becomes the target and is logged. Equal to the target: nothing
                            // changes, and the download continues.
                            when {
                                m.hash == current?.hash -> target = null   // the new version matches what is already committed
                                m.hash != target?.hash -> {
                                    target = m
                                    Core.log("Синхронизация: новая версия ${m.manifest.version} (${m.hash.take(12)}), причина: $reason")
                                }
                            }
                        }

                        HttpURLConnection.HTTP_NOT_FOUND -> {
                            // Only an explicitly missing manifest is a normal empty state;
                            // any other 404 remains an error.
                            val absent = errorBody(conn)?.optString("error") == "manifest_missing"
                            when {
                                !absent -> err = ctx.getString(R.string.sync_http, HttpURLConnection.HTTP_NOT_FOUND)
                                else -> {
                                    // A missing manifest clears the target and the rejection, and
                                    // is logged once until some other response resets
                                    // missingLogged. With nothing committed the cycle ends here
                                    // with NONE; with a committed revision it falls through and
                                    // keeps that content.
                                    target = null
                                    rejected = null
                                    if (!missingLogged) {
                                        Core.log("Синхронизация: для робота ещё ничего не опубликовано")
                                    }
                                    missingLogged = true
                                    if (current == null) {
                                        setStatus(Status(State.NONE, error = ctx.getString(R.string.sync_nothing_published), online = true, checkedAt = SystemClock.elapsedRealtime()))
                                        return
                                    }
                                }
                            }
                        }

                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            val body = errorBody(conn)
                            val reasonCode = body?.optString("error")
                            // Only the "unauthorized" error code records a refusal. That refusal
                            // is what makes later cycles skip the request at the blocked check
                            // above.
                            if (reasonCode == "unauthorized" && codeKey != null) Core.codeRefusal.refused(codeKey, SystemClock.elapsedRealtime())
                            err = messageOf(body)
                                ?.let { ctx.getString(R.string.sync_bad_code) + " — $it" }
                                ?: ctx.getString(R.string.sync_bad_code)
                        }

                        else -> err = messageOf(errorBody(conn))
                            ?: ctx.getString(R.string.sync_http, conn.responseCode)
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: ManifestException) {
                // The server was reached; malformed data is not a connection fault.
                online = true
                err = ctx.getString(R.string.sync_bad_manifest, e.message ?: "?")
            } catch (t: Throwable) {
                online = false
                err = HttpFetch.explain(ctx, t, url)
            }
        }

        val doneAt = SystemClock.elapsedRealtime()

        // Logging only when the message differs from the current status error keeps a failure that
        // repeats every minute to one log entry.
        if (err != null && err != status.error) Core.log("Синхронизация: $err")

        // A current revision can have missing files after partial loss. Re-download only
        // the missing pieces.
        val committed = current
        // This runs even after an error. If committed files have vanished from the store, the
        // committed manifest becomes the target again, and download fetches only the missing
        // pieces.
        if (target == null && committed != null) {
            val missing = SyncPlanner.plan(committed.manifest, store.existing()).toDownload.size
            if (missing > 0) {
                Core.log("Синхронизация: у текущей версии ${committed.manifest.version} нет файлов: $missing — докачиваю")
                target = committed
            }
        }

        val t = target
        // A newer hash still recorded (the code is refused) would stop download before its first
        // file without a status, so the error is shown here as with no target.
        if (t == null || (err != null && superseded(t))) {
            // If an error stops manifest refresh, the version being downloaded does not remain in the status.
            setStatus(
                if (err != null) Status(State.ERROR, error = err, online = online, checkedAt = doneAt)
                else Status(if (current == null) State.NONE else State.OK, online = online, checkedAt = doneAt),
            )
            return
        }
        download(t, online, doneAt)
    }

    /**
     * Any failure to read or parse the error body yields null. Reading is limited to 16384 by
     * readText.
     */
    private fun errorBody(conn: HttpURLConnection): JSONObject? = try {
        JSONObject(HttpFetch.readText(conn, 16384))
    } catch (e: Throwable) {
        null
    }

    /** The text from the body of the response from the desktop. */
    private fun messageOf(j: JSONObject?): String? =
        j?.takeIf { it.has("message") && !it.isNull("message") }?.optString("message")
            ?.trim()?.takeIf { it.isNotEmpty() }?.take(200)

    /** Whether the desktop has already published a newer revision since the download started. */
    private fun superseded(t: PublishedManifest): Boolean = newerOnServer.let { it != null && it != t.hash }

    private fun download(t: PublishedManifest, online: Boolean?, now: Long) {
        val existing = store.existing()
        // One snapshot of the store serves the whole plan.
        val plan = SyncPlanner.plan(t.manifest, existing, SyncPlanner.paths(current?.manifest))

        // Deletions from the plan happen before any download.
        if (plan.toDelete.isNotEmpty()) store.delete(plan.toDelete)

        if (!plan.complete) {
            // Bytes already in partial files do not need to be downloaded again.
            val resumed = plan.toDownload.sumOf { existing[it.partPath] ?: 0L }
            val need = plan.missingBytes - resumed
            val free = store.usableSpace()

            // A usableSpace of 0 or less does not stop the download; only a positive value below
            // need plus the margin does.
            if (free in 1..<(need + SPACE_MARGIN)) {
                val msg = ctx.getString(R.string.sync_no_space, HttpFetch.mb(free), HttpFetch.mb(need + SPACE_MARGIN))
                Core.log("Синхронизация: $msg")
                setStatus(Status(State.ERROR, error = msg, online = online, checkedAt = now, targetVersion = t.manifest.version))
                return
            }

            val total = plan.missingBytes
            var done = 0L
            val waitingBroken = mutableListOf<SyncFile>()

            setStatus(Status(State.DOWNLOADING, resumed, total, online = online, checkedAt = now, targetVersion = t.manifest.version))
            Core.log("Синхронизация: качаю ${plan.toDownload.size} файл(ов), ${HttpFetch.mb(total)} МБ (версия ${t.manifest.version})")

            for (f in plan.toDownload) {
                // Checked before each file, so a change of target or a push stops the remaining
                // files without starting another one.
                if (target !== t || superseded(t)) {
                    // The target changed or a newer version was published: the rest of this one is not needed.
                    Core.log("Синхронизация: на сервере уже новее, чем версия ${t.manifest.version} — её не докачиваю")
                    return
                }

                val broken = badFiles[f.sha256]
                // A file that recently failed verification is skipped while the time since its
                // last failure is below its backoff step; a null backoff counts as no wait.
                // Skipped files are collected so the others still download.
                if (broken != null && SystemClock.elapsedRealtime() - broken.at < (backoffMs(broken.failures, BAD_FILE_RETRY_MS) ?: 0L)) {
                    waitingBroken += f
                    continue
                }

                // Bytes of files finished in this pass; the callback reports base plus the bytes
                // of the current file.
                val base = done

                try {
                    HttpFetch.download(f.url, store.file(f.path), f.sha256, f.bytes) { soFar ->
                        if (superseded(t)) throw Superseded()
                        progress(base + soFar, total, t)
                    }
                    // A successful, verified download forgets the file's failure history.
                    badFiles.remove(f.sha256)
                } catch (e: Superseded) {
                    Core.log("Синхронизация: на сервере уже новее, чем версия ${t.manifest.version} — её не докачиваю")
                    return
                } catch (t2: Throwable) {
                    // Only bad-content failures grow the backoff count, from the previous count
                    // plus one. Any failure stops the whole pass, and the remaining files wait for
                    // a later cycle.
                    if (t2 is HttpFetch.FetchException && t2.badContent) {
                        badFiles[f.sha256] = BadFile(failures = (broken?.failures ?: 0) + 1, at = SystemClock.elapsedRealtime())
                    }
                    val msg = ctx.getString(R.string.sync_download_failed, f.name.take(12), HttpFetch.explain(ctx, t2, f.url))
                    Core.log("Синхронизация: $msg")
                    setStatus(Status(State.ERROR, done, total, msg, online, now, t.manifest.version))
                    return
                }

                done += f.bytes
                progress(done, total, t)
            }

            // A file still waiting out its backoff keeps the target uncommitted. The error names
            // the first such file and gives the count.
            if (waitingBroken.isNotEmpty()) {
                val msg = ctx.getString(
                    R.string.sync_file_bad_wait,
                    waitingBroken.first().name.take(12),
                    waitingBroken.size,
                )
                if (msg != status.error) Core.log("Синхронизация: $msg")
                setStatus(Status(State.ERROR, done, total, msg, online, now, t.manifest.version))
                return
            }
        }

        // Reached also when the plan was already complete, for example when every file is on disk
        // but the target is not yet committed.
        commit(t, online)
    }

    private fun progress(done: Long, total: Long, t: PublishedManifest) {
        val at = SystemClock.elapsedRealtime()
        // At most one update per second, but a value with done at or above total always goes
        // through. For example, with the last update at 10,000 ms, a call at 10,400 ms with done
        // below total is dropped.
        if (at - lastProgressAt < 1000 && done < total) return
        lastProgressAt = at
        setStatus(status.copy(State.DOWNLOADING, done, total, error = null, targetVersion = t.manifest.version))
    }

    private fun commit(t: PublishedManifest, online: Boolean?) {
        // Planned again against a fresh snapshot of the store. If it is incomplete, target is left
        // set so the next cycle tries again.
        val plan = SyncPlanner.plan(t.manifest, store.existing())
        if (!plan.complete) {
            // The target only becomes current if all its files are actually on disk.
            val msg = ctx.getString(R.string.sync_incomplete, plan.toDownload.size)
            setStatus(Status(State.ERROR, error = msg, online = online, checkedAt = SystemClock.elapsedRealtime()))
            return
        }

        // Saved before the in-memory switch. If saving throws, current is unchanged and the loop's
        // catch reports the error.
        store.saveCurrent(t)
        val prev = current
        current = t
        target = null

        // Files no longer referenced by the committed manifest are removed.
        val freed = store.delete(SyncPlanner.unreferenced(t.manifest, store.existing()))

        val what = when {
            // A matching previous hash means this was a repair of missing files, not a new
            // revision.
            prev?.hash == t.hash -> "файлы версии ${t.manifest.version} докачаны"
            prev != null -> "версия ${t.manifest.version} готова (была ${prev.manifest.version})"
            else -> "версия ${t.manifest.version} готова"
        }
        Core.log("Синхронизация: $what" + (if (freed > 0) ", удалено файлов: $freed" else ""))

        setStatus(Status(State.OK, online = online, checkedAt = SystemClock.elapsedRealtime()))
        Core.notifyChanged(Core.CHANGED_CONTENT)
    }

    private fun setStatus(s: Status) {
        // status is always written, but a notification is sent only when the new value differs by
        // data-class equality.
        val changed = s != status
        status = s
        if (changed) Core.notifyChanged(Core.CHANGED_SYNC)   // only for status that is actually updated
    }

    /**
     * Thrown from the progress callback to abort the current file. It is caught before the generic
     * handler, so it never counts as a bad file.
     */
    private class Superseded : IOException("a newer manifest is on the server")

    /**
     * The consecutive verification failures for a file's hash, and the elapsedRealtime of the last
     * one.
     */
    private class BadFile(val failures: Int, val at: Long)

    /** A manifest the robot could not accept, with the reason and when. */
    private class Rejected(val hash: String, val why: String, val at: Long)

    companion object {
        /** How often the server is checked without a request. */
        const val INTERVAL_MS = 60_000L

        /** How long the hash of a rejected manifest is still sent as If-None-Match. */
        const val REJECTED_RETRY_MS = 60L * 60_000L

        /** Free space kept beyond the payload. */
        const val SPACE_MARGIN = 100L * 1024 * 1024

        /** Backoff steps for files that failed verification. */
        val BAD_FILE_RETRY_MS = longArrayOf(
            60_000L,
            5L * 60_000L,
            15L * 60_000L,
            60L * 60_000L,
        )
    }
}
