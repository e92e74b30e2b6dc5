/*
 * Plays a sound check for settings: play sets the media volume, reports onStart and returns at
 * once, either with the label of the first downloaded clip it finds, played through MediaPlayer,
 * or with null after falling back to a ToneGenerator tone. Clip and tone share the main-thread
 * stopper, which calls stop after MAX_CLIP_MS or just after the tone ends. stop releases whatever
 * is active and calls onEnd once for each play, so onStart and onEnd always come in pairs.
 */
package eu.lanlevik.monolith

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Проверка звука для настроек: первый скачанный клип объявления, а если
 * его нет или он не играет — тон ToneGenerator. Клип обрывается через
 * MAX_CLIP_MS.
 */
class SoundTest(private val onStart: () -> Unit, private val onEnd: () -> Unit) {
    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    private var running = false
    private val main = Handler(Looper.getMainLooper())
    private val stopper = Runnable { stop() }

    companion object {
        private const val MAX_CLIP_MS = 20_000L
        private const val TONE_MS = 1_000
    }

    /**
     * Запускает звук и сразу возвращает, какой клип зазвучал.
     * `null` — клипа нет или он не играет, вместо него тон.
     */
    fun play(percent: Int): String? {
        // Ends any earlier test first; if one was running, its onEnd fires before the new onStart.
        stop()
        MediaVolume.apply("проверка звука", percent)
        // Set before onStart so any stop on a failure path below still calls onEnd.
        running = true
        onStart()
        val clip = firstClip()
        if (clip != null) {
            val clipLabel = clip.first
            val file = clip.second
            val mp = MediaPlayer()
            player = mp
            try {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mp.setDataSource(file.path)
                mp.setOnPreparedListener { p ->
                    if (player !== p) return@setOnPreparedListener
                    try { p.start() } catch (e: Throwable) {
                        Core.log("Проверка звука: $clipLabel не запустилось — " +
                            e.javaClass.simpleName); stop()
                    }
                }
                mp.setOnCompletionListener { p -> if (player === p) stop() }
                mp.setOnErrorListener { p, what, extra ->
                    if (player === p) {
                        Core.log("Проверка звука: $clipLabel — ошибка плеера ($what/$extra)")
                        stop()
                    }
                    true // обработано: иначе отрабатывает onCompletion поверх нашего stop()
                }
                mp.prepareAsync()
                // Cuts the clip off after 20 s; stop removes this callback, so it never outlives
                // its test.
                main.postDelayed(stopper, MAX_CLIP_MS)
                Core.log("Проверка звука: играет объявление $clipLabel")
                return clipLabel
            } catch (e: Throwable) {
                Core.log("Проверка звука: $clipLabel не играет — ${e.javaClass.simpleName}: ${e.message}" +
                    " — играю тон")
                // Cleared before release so the failed player is not released again by a later
                // stop; play then falls through to the tone.
                player = null
                releasePlayer(mp)
            }
        }
        try {
            val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            tone = tg
            tg.startTone(ToneGenerator.TONE_SUP_DIAL, TONE_MS)
            // The 300 ms margin lets the 1000 ms tone finish before stop releases the generator.
            main.postDelayed(stopper, TONE_MS.toLong() + 300)
            Core.log("Проверка звука: тон" + if (clip == null) " (скачанного объявления нет)" else "")
        } catch (e: Throwable) {
            Core.log("Проверка звука: тон не играет — ${e.javaClass.simpleName}: ${e.message}")
            // Even with no sound at all, stop clears running and calls onEnd to balance onStart.
            stop()
        }
        return null
    }

    fun stop() {
        main.removeCallbacks(stopper)
        player?.let { mp -> player = null; releasePlayer(mp) }
        tone?.let { tg -> tone = null; try { tg.stopTone() } catch (_: Throwable) {}
            try { tg.release() } catch (_: Throwable) {} }
        // The running flag makes repeated stop calls report onEnd only once.
        if (running) { running = false; onEnd() }
    }

    private fun releasePlayer(mp: MediaPlayer) {
        // каждый шаг отдельно: сбой одного не мешает остальным
        try { mp.setOnCompletionListener(null) } catch (_: Throwable) {}
        try { mp.setOnErrorListener(null) } catch (_: Throwable) {}
        try { mp.stop() } catch (_: Throwable) {}
        try { mp.release() } catch (_: Throwable) {}
    }

    /** Первый скачанный клип: по остановкам маршрута, на каждой — по языкам манифеста. */
    private fun firstClip(): Pair<String, File>? {
        val m = Core.manifest ?: return null
        m.route.stops.forEach { s ->
            m.languages.forEach { lang ->
                val clip = m.clip(s.id, lang) ?: return@forEach
                val f = Core.store.clipFile(clip)
                // Missing or empty files are skipped; the label takes the form language/stop id.
                if (f.isFile && f.length() > 0) return "$lang/${s.id}" to f
            }
        }
        return null
    }

    val isRunning: Boolean get() = running
}
