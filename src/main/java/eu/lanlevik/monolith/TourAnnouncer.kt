/*
 * Plays a tour's spoken clips one at a time through a single MediaPlayer, downloading each clip
 * into a per-language file cache when needed. announce() and phrase() build a Sequence and hand it
 * to step(), which picks a file source and calls playClip(). The player's callbacks and the
 * stopStuck watchdog all end in clipDone(), which either schedules the next step() after a gap or
 * calls finish(). Every asynchronous path rechecks current(), and cancel() bumps the shared
 * request counter so results that arrive after a cancel are dropped. Downloads run on one worker
 * thread and land in the main looper through main.post.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.Executors

// Plays the tour's spoken announcements and phrases.
//
// An announcement arrives as a name and one mp3 clip per language; its clips are
// played one after another with a short pause. Downloaded clips are kept under
// filesDir/tour-audio/<lang>/<id>.mp3. A phrase plays files that are already on the
// device, and only while no announcement is playing.
//
// Threading: one worker thread downloads; the MediaPlayer and every call into this
// class (from the UI and from the player callbacks) run on the main looper.
//
// A watchdog skips a clip that is not prepared within PREPARE_TIMEOUT_MS or plays
// longer than MAX_CLIP_MS. stopPlayback() and release() stop the player and drop the
// queue.
class TourAnnouncer(
    ctx: Context,
    private val log: (String) -> Unit,
    private val onPlayStart: () -> Unit,
    private val onPlayEnd: () -> Unit,
    // The clip for (id, lang, url) already available on the device without a
    // download, or null when there is none.
    private val localClip: (String, String, String) -> File?,
) {

    /**
     * A sequence carries the request number it was created under; current() compares it with the
     * live counter, so a sequence can only advance while it is still the newest one.
     */
    private class Sequence(
        val request: Int,
        val id: String,
        val clips: List<TourClip>,
        val requestedAt: Long,
        // The files of a phrase, already on the device: they play directly instead
        // of being fetched.
        val files: List<File>? = null,
        // Called when the sequence finishes (not when it is cancelled).
        val onDone: (() -> Unit)? = null,
    ) {
        val phrase get() = files != null
        val what get() = if (phrase) "фраза в пути" else "объявление"
        var next = 0                 // index into clips of the next one to play
        var ageChecked = false       // held to the age limit only before its first clip
        var started = false          // whether onPlayStart() fired for this sequence
    }

    // filesDir/tour-audio/<lang>/<id>.mp3
    private val dir = File(ctx.filesDir, DIR)
    /**
     * Every delayed or posted runnable goes through this handler, so release() can drop all of
     * them with a single removeCallbacksAndMessages(null).
     */
    private val main = Handler(Looper.getMainLooper())
    // One thread, downloads only.
    private val executor = Executors.newSingleThreadExecutor()
    // lang/id -> URL of every clip downloaded since the last prefetch().
    private val fresh: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    // Main-looper only:
    private var player: MediaPlayer? = null
    /**
     * Only one sequence exists at a time; null means idle, and isPlaying() and the other query
     * methods read it directly.
     */
    private var sequence: Sequence? = null
    /**
     * Example: a sequence holds request 5; announce() calls cancel() (counter becomes 6), then
     * ++request (counter becomes 7) for the new sequence. A download result for the old sequence
     * then finds 5 != 7 and stops.
     */
    private var request = 0         // bumped whenever playback is cancelled: stale callbacks bail
    private var gapNext: Runnable? = null
    private var released = false

    // If the MediaPlayer never gets prepared or never reports completion or error in
    // time, this watchdog cuts the clip off and moves on.
    private val stopStuck = Runnable {
        // The watchdog passes the current player to clipDone(), so clipDone() accepts it and the
        // sequence moves on as if the clip had ended.
        val s = sequence ?: return@Runnable
        player?.let {
            log(if (s.phrase) "Тур: фраза в пути ${s.id} не закончилась вовремя — дальше"
                else "Тур: объявление ${s.id} не закончилось вовремя — дальше")
            clipDone(s, it)
        }
    }

    // Downloads in the background every clip of the tour's announcements that is not
    // available on the device.
    fun prefetch(stops: List<TourStop>) {
        // After release() the executor is shut down, so nothing would run anyway; the return keeps
        // fresh from being cleared.
        if (released) return
        // Earlier downloads no longer count as fresh.
        fresh.clear()
        // Everything left to fetch, once per lang/id; clips available through
        // localClip are skipped.
        val pending = ArrayList<Pair<String, TourClip>>()
        val queued = HashSet<String>()
        for (stop in stops) {
            // Stops whose announcement name fails ID are skipped entirely, because the name
            // becomes a file name.
            if (!ID.matches(stop.announcement)) continue
            for (c in stop.clips) {
                if (!LANG.matches(c.lang) || c.url.isEmpty()) continue
                if (localClip(stop.announcement, c.lang, c.url) != null) continue
                // Only the first clip for a given lang/id is queued; a later clip with the same
                // pair is ignored even if its URL differs.
                if (queued.add(key(c.lang, stop.announcement))) {
                    pending.add(stop.announcement to c)
                }
            }
        }
        if (pending.isEmpty()) return
        // The whole batch is one task, and the executor has one thread. A download queued later by
        // step() therefore runs after this batch and sees what it saved in fresh.
        submit {
            var downloaded = 0
            val warnings = ArrayList<String>()
            for ((id, c) in pending) {
                // shutdownNow() from release() interrupts the worker; the check is made before
                // each clip, so at most the current download finishes.
                if (Thread.currentThread().isInterrupted) return@submit
                // A failed clip is counted as a warning and the loop continues, so one bad URL
                // does not stop the others.
                runCatching { download(c.lang, id, c.url) }
                    .onSuccess { downloaded++ }
                    .onFailure { warnings.add("${key(c.lang, id)}: ${it.message}") }
            }
            main.post {
                log("Тур: объявления не из синхронизации скачаны: $downloaded из ${pending.size}" +
                    (if (warnings.isEmpty()) "" else " — не скачаны: " + warnings.joinToString("; ")))
            }
        }
    }

    // Called on the main thread. Starts playing the sequence; a clip not yet on the
    // device is downloaded first. `requestedAt` is an elapsedRealtime() timestamp the
    // age limit is measured from.
    fun announce(id: String, clips: List<TourClip>, requestedAt: Long = SystemClock.elapsedRealtime()) {
        // After release() no new sequence is created.
        if (released) return
        if (!ID.matches(id)) {
            log("Тур: объявление «$id» пропущено — недопустимое имя")
            return
        }
        // Clips with an unusable language or an empty URL are dropped here, so step() never has to
        // handle them.
        val safe = clips.filter { LANG.matches(it.lang) && it.url.isNotEmpty() }
        if (safe.isEmpty()) {
            log("Тур: объявление $id пропущено — нет ни одного файла")
            return
        }
        // Whatever is playing is cut off; if it had already started, the new sequence
        // counts as started too, so onPlayStart() does not fire again.
        val wasPlaying = cancel()?.started == true
        val s = Sequence(++request, id, safe, requestedAt)
        s.started = wasPlaying
        sequence = s
        step(s)
    }

    // A spoken phrase from files already on the device, as (lang, file) pairs. Refused
    // while an announcement is playing; a phrase already playing is cut off. Files
    // that are not an MP3 are skipped. Returns whether the phrase was started.
    fun phrase(id: String, files: List<Pair<String, File>>, onDone: () -> Unit): Boolean {
        // Announcements take priority: a phrase cannot interrupt one, but announce() does cut off
        // a phrase, without calling its onDone.
        if (released || isAnnouncing() || !ID.matches(id)) return false
        val ours = files.filter { LANG.matches(it.first) }
        if (ours.isEmpty()) return false
        val wasPlaying = cancel()?.started == true
        // Phrase clips get an empty URL. step() always takes the files branch for them, so the URL
        // is never used for a download.
        val s = Sequence(++request, id,
            ours.map { TourClip(it.first, "") }, SystemClock.elapsedRealtime(),
            files = ours.map { it.second }, onDone = onDone)
        s.started = wasPlaying
        sequence = s
        step(s)
        return true
    }

    // Stops a phrase in progress; returns whether one was playing.
    fun stopPhrase(): Boolean {
        // Only a phrase is stopped here; during an announcement this returns false and leaves it
        // playing.
        if (sequence?.phrase != true) return false
        stopPlayback()
        return true
    }

    // Silences and forgets whatever is playing or pending.
    fun stopPlayback() {
        val s = cancel()
        // The onDone of a cancelled phrase is not invoked here; only finish() calls it.
        if (s != null && s.started) onPlayEnd()
    }

    // Stops the player and drops the queue, pending gap and stuck-player guard;
    // returns the sequence that was playing. Advancing `request` makes every pending
    // download result and play callback stale. Main thread only.
    private fun cancel(): Sequence? {
        // The counter is bumped first, so any download result already posted to the main looper
        // finds the sequence stale.
        request++
        gapNext?.let { main.removeCallbacks(it) }
        gapNext = null
        // The watchdog is removed too, so it cannot act on a player that is about to be released.
        main.removeCallbacks(stopStuck)

        val s = sequence
        sequence = null

        // player is set to null before stop(), so any callback the stopped player still delivers
        // fails clipDone()'s identity check.
        player?.let { p ->
            // clipDone() is not called: nothing waits for the gap anymore.
            player = null
            runCatching { p.stop() }
            runCatching { p.release() }
        }

        return s
    }

    // The announcer is not reusable after the call.
    fun release() {
        if (released) return
        // stopPlayback() runs before released is set, so onPlayEnd() can still fire for a sequence
        // that had started.
        stopPlayback()
        released = true
        // This also discards pending download results and gap runnables, not only the watchdog.
        main.removeCallbacksAndMessages(null)
        executor.shutdownNow()
    }

    // Whether an announcement (not a phrase) is playing or pending.
    fun isAnnouncing(): Boolean = sequence?.let { !it.phrase } ?: false

    // Whether a phrase (not an announcement) is playing. Main thread.
    fun isPhrasePlaying(): Boolean = sequence?.phrase ?: false

    // Whether anything is playing or pending.
    fun isPlaying(): Boolean = sequence != null

    /**
     * All three must hold: the announcer is alive, no cancel() happened since the sequence was
     * created, and it is still the stored sequence.
     */
    private fun current(s: Sequence) = !released && s.request == request && sequence === s

    // Plays the next clip of the sequence, or finishes it. Main thread.
    private fun step(s: Sequence) {
        if (!current(s)) return
        // Reached when every clip has been tried, including when all were skipped; finish() still
        // runs onDone.
        if (s.next >= s.clips.size) {
            finish(s)
            return
        }
        // next is advanced before the clip plays, so next - 1 is its index. files and clips are
        // built from the same list, so the indexes match.
        val clip = s.clips[s.next++]

        // A phrase's file is already on the device.
        s.files?.get(s.next - 1)?.let { file ->
            if (valid(file)) playClip(s, clip, file)
            else {
                // Not an MP3: skip it.
                log("Тур: фраза в пути ${key(clip.lang, s.id)} — файл не читается, пропускаю")
                // Skipping recurses straight into the next file without the gap; if every file is
                // bad, the sequence finishes without ever calling onPlayStart().
                step(s)
            }
            return
        }

        // A clip available on the device plays without a download.
        localClip(s.id, clip.lang, clip.url)?.let { file ->
            if (valid(file)) {
                playClip(s, clip, file)
                return
            }
        }

        // This path is used when neither localClip nor the phrase files supplied a playable file.
        val file = fileFor(clip.lang, s.id)
        // A copy downloaded from this very URL since the last prefetch() plays at once.
        if (isFresh(clip.lang, s.id, clip.url) && valid(file)) {
            playClip(s, clip, file)
            return
        }

        // Download, then play. If the download fails, an older saved copy is played
        // instead, unless the server answered 404.
        submit {
            var dlError: String? = null
            var dlRemoved = false
            // The check is repeated on the worker because a prefetch batch queued earlier may have
            // saved this clip in the meantime, and a second download is then skipped.
            if (!isFresh(clip.lang, s.id, clip.url) || !valid(file)) {
                runCatching { download(clip.lang, s.id, clip.url) }
                    .onFailure {
                        dlError = it.message ?: it.javaClass.simpleName
                        // Only FetchException carries a code. Any other failure, such as an IO
                        // error, leaves dlRemoved false, so a saved copy may still play.
                        dlRemoved = (it as? HttpFetch.FetchException)?.code == 404
                        // Gone from the server: the saved copy goes too.
                        if (dlRemoved) file.delete()
                    }
            }
            main.post {
                // The sequence may have been cancelled while the download ran; then the result is
                // discarded without logging.
                if (!current(s)) return@post
                val what = key(clip.lang, s.id)
                when {
                    dlError == null -> playClip(s, clip, file)
                    dlRemoved -> {
                        log("Тур: объявления $what больше нет на сервере (HTTP 404) — пропускаю")
                        step(s)
                    }
                    valid(file) -> {
                        log("Тур: объявление $what не скачано ($dlError) — играю сохранённую копию")
                        playClip(s, clip, file)
                    }
                    else -> {
                        log("Тур: объявление $what не скачано — $dlError — пропускаю")
                        step(s)
                    }
                }
            }
        }
    }

    private fun playClip(s: Sequence, clip: TourClip, file: File) {
        // The sequence may have been cancelled or replaced while the clip was fetched.
        if (!current(s)) return

        val what = key(clip.lang, s.id)

        // A sequence that reaches its first clip later than MAX_AGE_MS after it was
        // requested is dropped.
        if (!s.ageChecked) {
            // Example: requestedAt = 1000, now = 32500, so age = 31500 > 30000. The sequence is
            // dropped and the log shows 31 s.
            val age = SystemClock.elapsedRealtime() - s.requestedAt
            if (age > MAX_AGE_MS) {
                log("Тур: объявление ${s.id} пропущено — опоздало на ${age / 1000} с")
                finish(s)
                return
            }
            // The age is checked only once per sequence, so a delay before a later clip never
            // drops it.
            s.ageChecked = true
        }

        if (!s.started) {
            s.started = true
            onPlayStart()
        }

        // A fresh MediaPlayer is created per clip. It is stored before its listeners are set, so
        // each callback can compare itself with this.player.
        val player = MediaPlayer()
        this.player = player
        // The media volume MediaVolume.apply() set for this clip.
        var level: Int? = null

        runCatching {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player.setDataSource(file.path)
            player.setOnPreparedListener { p ->
                if (this.player !== p) return@setOnPreparedListener
                // From here on the watchdog cuts off a clip longer than MAX_CLIP_MS.
                main.removeCallbacks(stopStuck)
                // The 10 s prepare timeout armed below is replaced here by the 60 s play limit,
                // now counted from the start of playback.
                main.postDelayed(stopStuck, MAX_CLIP_MS)
                // The level returned is kept only to compare with the media volume read when the
                // clip completes.
                level = MediaVolume.apply("${s.what} $what", logAlways = !s.phrase)
                runCatching { p.start() }
                    .onSuccess {
                        // Only announcements are logged as playing.
                        if (!s.phrase) log("Тур: объявление $what играет")
                    }
                    .onFailure { e ->
                        log("Тур: ${s.what} $what ${if (s.phrase) "не запустилась" else "не запустилось"}" +
                            " — ${e.javaClass.simpleName}: ${e.message}")
                        clipDone(s, p)
                    }
            }
            player.setOnCompletionListener { p ->
                // Reports it when the media volume changed while the clip played.
                val applied = level
                // The volume is read only while this player is still current and a level was
                // applied.
                val observed = if (this.player === p && applied != null) MediaVolume.read() else null

                if (applied != null && observed != null && observed.first != applied) {
                    val doing = if (s.phrase) "играла фраза в пути" else "играло объявление"
                    log("Звук: пока $doing $what, громкость медиа стала" +
                        " ${observed.first}/${observed.second} (ставили $applied/${observed.second})")
                }
                clipDone(s, p)
            }
            player.setOnErrorListener { _, code, extra ->
                log("Тур: ${s.what} $what — ошибка плеера ($code/$extra)")
                clipDone(s, player)
                true // handled: no completion callback follows
            }
            // Preparation is asynchronous; the player's callbacks arrive later on the main looper.
            player.prepareAsync()
            main.removeCallbacks(stopStuck)
            // Example: if preparation never reports, after 10 s stopStuck ends the clip and the
            // next one starts 700 ms later.
            main.postDelayed(stopStuck, PREPARE_TIMEOUT_MS)
        }.onFailure { e ->
            log("Тур: ${s.what} $what не играет — ${e.javaClass.simpleName}: ${e.message}")
            // Any exception while setting up the player, such as an unreadable data source, is
            // handled like a finished clip, and the sequence continues.
            clipDone(s, player)
        }
    }

    /**
     * Every way a clip can end passes through here: completion, error, start failure, setup
     * failure and the watchdog.
     */
    private fun clipDone(s: Sequence, p: MediaPlayer) {
        // A callback for a player that is no longer current is ignored.
        if (player !== p) return
        releasePlayer(p)
        // Even if the sequence is stale, the player has already been released above, so no player
        // is left running.
        if (!current(s)) return
        if (s.next >= s.clips.size) {
            finish(s)
            return
        }
        // The runnable clears gapNext itself when it fires, so cancel() and finish() only remove a
        // gap that is still pending.
        gapNext = Runnable {
            gapNext = null
            step(s)
        }
        main.postDelayed(gapNext!!, GAP_MS)
    }

    // The sequence has ended: onPlayEnd() fires only if onPlayStart() did.
    private fun finish(s: Sequence) {
        // This guards against finishing twice, and against finishing a sequence that cancel()
        // already removed.
        if (sequence !== s) return
        sequence = null
        gapNext?.let { main.removeCallbacks(it) }
        gapNext = null
        if (s.started) onPlayEnd()
        // onDone runs after onPlayEnd(), and for a phrase whose files all failed as well.
        s.onDone?.invoke()
    }

    private fun releasePlayer(p: MediaPlayer) {
        // The watchdog is removed even when p is no longer current; clipDone() calls this only for
        // the current player.
        if (player === p) player = null
        main.removeCallbacks(stopStuck)
        runCatching { p.stop() }
        runCatching { p.release() }
    }

    // --- file cache ------------------------------------------------------------------------

    private fun fileFor(lang: String, id: String) = File(File(dir, lang), "$id.mp3")

    private fun key(lang: String, id: String) = "$lang/$id"

    /**
     * A clip is fresh only if it was downloaded from exactly this URL; a changed URL forces a new
     * download.
     */
    private fun isFresh(lang: String, id: String, url: String) = fresh[key(lang, id)] == url

    private fun submit(task: () -> Unit) {
        // After shutdownNow() the executor rejects new tasks. The exception is swallowed, so the
        // task is dropped without a log.
        runCatching { executor.execute(task) }
    }

    // Runs on the worker thread. The clip goes to a temporary file and replaces the
    // saved copy only once it is complete and valid.
    //
    // Throws FetchException with the HTTP code when it got one, so a 404 can be told
    // apart from other failures.
    private fun download(lang: String, id: String, url: String) {
        // The check is repeated here because lang and id become directory and file names.
        if (!LANG.matches(lang) || !ID.matches(id)) throw HttpFetch.FetchException("bad announcement name: $lang/$id")

        val langDir = File(dir, lang)
        if (!langDir.isDirectory && !langDir.mkdirs()) throw HttpFetch.FetchException("cannot create ${langDir.path}")

        val target = fileFor(lang, id)
        // The temporary file sits in the same directory as the target, so the rename never crosses
        // directories.
        val tmp = File(langDir, "$id.mp3.tmp")
        val conn = HttpFetch.open(url)
        try {
            // Any answer other than 200, redirects included, throws with its code; only 404 leads
            // step() to delete the saved copy.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw HttpFetch.FetchException("HTTP $code: $lang/$id.mp3", code)
            // The body is written fully into tmp before it is checked, so a partial response never
            // reaches target.
            conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            if (!valid(tmp)) throw HttpFetch.FetchException("$lang/$id.mp3 is not an MP3")
            if (!tmp.renameTo(target)) {
                // renameTo() may fail while the target exists: delete it, then try again.
                target.delete()
                if (!tmp.renameTo(target)) throw HttpFetch.FetchException("cannot save $lang/$id.mp3")
            }
            // Only a clip actually saved counts as fresh.
            fresh[key(lang, id)] = url
        } finally {
            conn.disconnect()
            // On success the rename has already moved tmp, so this removes only leftovers from a
            // failure.
            if (tmp.exists()) tmp.delete()
        }
    }

    // MPEG frame sync (0xFF followed by a byte with its top three bits set) or the ID3
    // tag. Otherwise — an HTTP error page and the like.
    private fun valid(f: File): Boolean {
        // Files shorter than 4 bytes are rejected even though only the first 3 bytes are
        // inspected.
        if (!f.isFile || f.length() < 4) return false
        return runCatching {
            val head = ByteArray(3)
            val n = f.inputStream().use { it.read(head) }
            if (n == 3 && head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() && head[2] == '3'.code.toByte()) return true
            // Example: the bytes FF FB pass the check, because 0xFB and 0xE0 gives 0xE0.
            n == 3 && (head[0].toInt() and 0xff) == 0xff && (head[1].toInt() and 0xe0) == 0xe0
        }.getOrDefault(false)
    }

    companion object {
        private const val DIR = "tour-audio"
        // Pause between two clips of a sequence.
        const val GAP_MS = 700L
        // A sequence older than this when its first clip is ready is dropped.
        const val MAX_AGE_MS = 30_000L
        private const val MAX_CLIP_MS = 60_000L
        private const val PREPARE_TIMEOUT_MS = 10_000L

        // lang is a lowercase two-letter code, id a lowercase slug: both become file
        // names directly, so anything broader is refused.
        val LANG = Regex("^[a-z]{2}$")
        /**
         * For example "stop-12" passes, while "Stop 12" fails on the capital letter and the space.
         */
        val ID = Regex("^[a-z0-9-]{1,40}$")
    }
}
