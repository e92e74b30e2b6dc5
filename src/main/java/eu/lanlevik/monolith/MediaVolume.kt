/*
 * Reads and sets the music stream volume through the AudioManager taken from Core.app, turning any
 * failure into null instead of an exception. apply reads the maximum and current levels and gets
 * the target step from AnnounceVolume.level. It sets the volume only when the target differs,
 * reads it back, and logs the before and after levels with any error. logLevel only reads the
 * volume and reports it through Core.logRepeating.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.media.AudioManager

/**
 * Чтение и установка громкости медиа-потока (STREAM_MUSIC), под которым
 * звучат объявления.
 */
object MediaVolume {

    private const val STREAM = AudioManager.STREAM_MUSIC

    private fun audio(): AudioManager? = try {
        Core.app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    } catch (_: Throwable) {
        null
    }

    /** Текущая / максимальная громкость медиа (null если сервис недоступен). */
    fun read(): Pair<Int, Int>? = try {
        audio()?.let { it.getStreamVolume(STREAM) to it.getStreamMaxVolume(STREAM) }
    } catch (_: Throwable) {
        null
    }

    /**
     * Привести медиа к [percent] и записать результат в лог.
     *
     * Возвращает громкость медиа после попытки установки (или null, если
     * сервис недоступен или громкость не читается).
     */
    fun apply(why: String, percent: Int = Core.prefs.announceVolume, logAlways: Boolean = true): Int? {
        val am = audio() ?: return null
        var mx = 0
        var before = 0
        try {
            mx = am.getStreamMaxVolume(STREAM)
            before = am.getStreamVolume(STREAM)
        } catch (t: Throwable) {
            Core.log("Звук ($why): громкость медиа не читается — ${t.javaClass.simpleName}: ${t.message}")
            return null
        }
        // The target step comes from the percent setting and the stream maximum by way of
        // AnnounceVolume.level, which also decides the rounding.
        val want = AnnounceVolume.level(percent, mx)

        // Ошибка установки не прерывает вызов: она попадает в лог ниже.
        var err: String? = null
        if (before != want) {
            try {
                am.setStreamVolume(STREAM, want, 0) // 0 = без флагов (без UI и звука)
            } catch (e: SecurityException) {
                err = "Android не разрешил (${e.message})"
            } catch (t: Throwable) {
                err = "${t.javaClass.simpleName}: ${t.message}"
            }
        }
        // The level is read back because the system may keep a different level than the one asked
        // for; if this read fails, before is reported as the result.
        val after = try { am.getStreamVolume(STREAM) } catch (_: Throwable) { before }

        // When logAlways is false, a line is written only if a change was needed or the new level
        // did not hold.
        if (logAlways || before != want || after != want) {
            val extra = when {
                err != null -> " — не установлена: $err"
                // This check comes after err, so a refused call reports the exception rather than
                // the mismatch.
                after != want -> " — Android оставил $after/$mx вместо $want/$mx"
                else -> ""
            }
            Core.log("Звук ($why): медиа было $before/$mx → $after/$mx (объявления ${AnnounceVolume.normalize(percent)} %)$extra")
        }
        return after
    }

    /** Показать текущую громкость медиа в логе, не меняя её. */
    fun logLevel() {
        val (cur, mx) = read() ?: run {
            Core.logRepeating("Звук: громкость медиа не читается")
            return
        }
        // A zero level gets a hint because announcements would then be silent.
        val hint = if (cur == 0) " — выключено (ползунок Music в DINERBOT?)" else ""
        Core.logRepeating("Звук: медиа сейчас $cur/$mx$hint; объявления ${Core.prefs.announceVolume} %")
    }
}
