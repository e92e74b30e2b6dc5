/*
 * Plays one local video file full screen on a SurfaceView that is letterboxed to the clip's aspect
 * ratio, with a black cover view over it until the first frame is actually drawn. Playback starts
 * only once both the window is attached and a surface exists, whichever comes second. With
 * keepOnDetach a lost surface parks the prepared MediaPlayer without a display, and a new surface
 * resumes it. If parking fails or no picture shows up in time, the player is released and rebuilt
 * from the saved position. Timers posted on the main handler drive every wait, and releasePlayer
 * cancels all of them.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.io.FileInputStream
import kotlin.math.min

/**
 * Видео на полный экран через SurfaceView.
 *
 *  · Пока картинки нет, поверх поверхности лежит чёрная обложка.
 *  · При keepOnDetach потеря поверхности не убивает плеер: он «паркуется»
 *    без дисплея не дольше PARK_MAX_MS и подхватывает новую поверхность.
 *    Если после этого картинка не появилась — плеер пересоздаётся.
 */
class ContentVideoView(
    context: Context,
    private val file: File,
    loop: Boolean,
    private var volume: Float,
    private val listener: Listener
) : FrameLayout(context), SurfaceHolder.Callback {

    /**
     * Callbacks run on the main thread; started fires once per view even across recreated players,
     * and failed is posted rather than called inline.
     */
    interface Listener {
        fun onVideoStarted(v: ContentVideoView)
        fun onVideoCompleted(v: ContentVideoView)
        fun onVideoFailed(v: ContentVideoView, why: String)
        fun onVideoRecreated(v: ContentVideoView, why: String) {}
    }

    companion object {
        /**
         * How long a parked player may wait for a new surface before it is released.
         */
        private const val PARK_MAX_MS = 3_000L
        const val PREPARE_TIMEOUT_MS = 15_000L
        /**
         * If no rendering-start info arrives this long after start(), the picture is assumed to be
         * visible.
         */
        private const val START_FALLBACK_MS = 400L
        const val UNPARK_PICTURE_MS = 1_200L
        private const val UNPARK_SIZE_MS = 150L
    }

    private val handler = Handler(Looper.getMainLooper())
    private val surface = SurfaceView(context)
    private val cover = View(context)

    /**
     * Changing loop also updates a live player; errors from a player in a bad state are ignored.
     */
    var loop: Boolean = loop
        set(value) {
            field = value
            try { player?.isLooping = value } catch (_: Throwable) {}
        }

    private var holder: SurfaceHolder? = null
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; startPlayer is only called while
     * this is set.
     */
    private var attached = false
    private var player: MediaPlayer? = null
    /**
     * Set by the prepared callback and cleared on release; park and restart only reuse a prepared
     * player.
     */
    private var prepared = false
    private var failed = false
    private var startedOnce = false
    var completed = false
        private set
    var keepOnDetach = false

    /** Плеер жив, но без поверхности — ждёт новую. */
    private var parked = false

    /** Плеер получил новую поверхность и ждёт первого кадра на ней. */
    private var swapping = false
    private var pictureShown = false
    private var coverHeld = false

    /** Позиция, с которой продолжить после пересоздания плеера. 0 = сначала. */
    private var resumeAt = 0

    private var videoW = 0
    private var videoH = 0

    /** Картинка так и не появилась — считаем видео сломанным. */
    private val prepareTimeout = Runnable { fail("no picture within 15 s") }

    /** Плеер не сообщил о первом кадре — считаем, что картинка уже есть. */
    private val startFallback = Runnable { onPicture() }

    /** Новая поверхность не пришла вовремя — плеер больше не держим. */
    private val parkTimeout = Runnable {
        // Checks parked because unpark or releasePlayer may already have cleared it.
        if (parked) {
            parked = false
            releasePlayer()
        }
    }

    /**
     * Fires after a size change or seek during a swap and treats the picture as shown.
     */
    private val unparkPicture = Runnable { if (swapping) onPicture() }

    private val unparkWatch = Runnable {
        // If the picture still has not appeared 1.2 s after unpark, the swap is given up and a new
        // player is built.
        if (swapping) recreate("после подъёма окна нет картинки 1.2 с")
    }

    init {
        setBackgroundColor(Color.BLACK)
        keepScreenOn = true
        surface.holder.addCallback(this)
        // The surface is added before the cover, so the cover is drawn above it.
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        cover.setBackgroundColor(Color.BLACK)
        addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Re-fits the surface whenever this view's size changes, since the fit depends on both
        // view and video size.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitSurface() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Covers the case where the surface was created before attachment; surfaceCreated covers
        // the reverse order.
        holder?.let { startPlayer(it) }
    }

    override fun onDetachedFromWindow() {
        attached = false
        // A parked player outlives detachment; parkTimeout or a later release frees it.
        if (!parked) releasePlayer()
        super.onDetachedFromWindow()
    }

    override fun surfaceCreated(h: SurfaceHolder) {
        holder = h
        if (!attached) return
        if (parked) unpark(h) else startPlayer(h)
    }

    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(h: SurfaceHolder) {
        holder = null
        // Parking is tried only with keepOnDetach; if it is refused, the player is released as
        // usual.
        if (keepOnDetach && park()) return
        releasePlayer()
    }

    /** Отцепляет плеер от уходящей поверхности, не освобождая его. */
    private fun park(): Boolean {
        val p = player ?: return false
        // Only a prepared, still-running player can be parked; otherwise the caller releases it.
        if (!prepared || completed || failed) return false
        return try {
            // If reading the position throws, the earlier resumeAt is kept.
            resumeAt = try { p.currentPosition.coerceAtLeast(0) } catch (_: Throwable) { resumeAt }
            p.setDisplay(null)
            parked = true
            swapping = false
            showCover()
            handler.removeCallbacks(startFallback)
            handler.removeCallbacks(unparkPicture)
            handler.removeCallbacks(unparkWatch)
            handler.removeCallbacks(parkTimeout)
            // Any timers from an earlier park or swap are removed first, so only one parkTimeout
            // is ever pending.
            handler.postDelayed(parkTimeout, PARK_MAX_MS)
            true
        } catch (e: Throwable) {
            Log.w("MonolithContent", "park: $e")
            false
        }
    }

    private fun unpark(h: SurfaceHolder) {
        parked = false
        handler.removeCallbacks(parkTimeout)
        val p = player
        // With no player left there is nothing to reattach, so playback starts fresh.
        if (p == null) {
            startPlayer(h)
            return
        }
        showCover()
        try {
            p.setDisplay(h)
            swapping = true
            handler.removeCallbacks(unparkWatch)
            // Arms the watchdog that recreates the player if no picture arrives on the new
            // surface.
            handler.postDelayed(unparkWatch, UNPARK_PICTURE_MS)
        } catch (e: Throwable) {
            recreate("setDisplay: ${e.javaClass.simpleName}")
            return
        }
        // Перемотка на текущее место, чтобы плеер отрисовал кадр на новой поверхности.
        try { p.seekTo(p.currentPosition.coerceAtLeast(0)) } catch (_: Throwable) {}
    }

    private fun recreate(why: String) {
        Log.w("MonolithContent", "video ${file.name}: $why — new player")
        listener.onVideoRecreated(this, why)
        swapping = false
        parked = false
        // releasePlayer saves the current position when prepared, so the new player resumes there.
        releasePlayer()
        val h = holder
        // The new player is only built while attached with a live surface; otherwise a later
        // attach or surfaceCreated starts it.
        if (attached && h != null) startPlayer(h)
    }

    private fun showCover() {
        pictureShown = false
        // Marking the picture as not shown makes holdCover(false) keep the cover until onPicture
        // runs.
        if (cover.visibility != View.VISIBLE) cover.visibility = View.VISIBLE
    }

    /** Держать обложку поверх видео, даже когда картинка уже есть. */
    fun holdCover(on: Boolean) {
        coverHeld = on
        if (on) {
            if (cover.visibility != View.VISIBLE) cover.visibility = View.VISIBLE
        } else if (pictureShown && cover.visibility != View.GONE) {
            cover.visibility = View.GONE
        }
    }

    fun setVolume(v: Float) {
        // Values outside 0..1 are clamped, e.g. 1.4 becomes 1.0.
        volume = v.coerceIn(0f, 1f)
        try { player?.setVolume(volume, volume) } catch (_: Throwable) {}
    }

    /**
     * Clears completed and resumeAt so startPlayer is not blocked and a new player starts at zero.
     */
    fun restart() {
        completed = false
        resumeAt = 0
        val p = player
        // A prepared player is rewound in place; if that throws, it is torn down and rebuilt.
        if (p != null && prepared) {
            try {
                p.seekTo(0)
                MediaVolume.apply("видео ${file.name.take(12)}")
                p.start()
                return
            } catch (_: Throwable) {
                // битый плеер — пересоздадим с нуля ниже
            }
        }
        releasePlayer()
        val h = holder
        if (h != null && attached) startPlayer(h)
    }

    private fun startPlayer(h: SurfaceHolder) {
        // Guards against a second player and against restarting after failure or completion.
        if (player != null || failed || completed) return
        showCover()
        val p = MediaPlayer()
        player = p
        try {
            // The stream is closed once setDataSource has taken the descriptor.
            FileInputStream(file).use { p.setDataSource(it.fd) }
            p.setDisplay(h)
            p.isLooping = loop
            p.setVolume(volume, volume)
            p.setScreenOnWhilePlaying(true)
            p.setOnVideoSizeChangedListener { mp, vw, vh ->
                if (vw > 0 && vh > 0) {
                    videoW = vw; videoH = vh; fitSurface()
                    // During a swap a new video size suggests a frame is coming, so unparkPicture
                    // is armed.
                    if (swapping && player === mp) {
                        handler.removeCallbacks(unparkPicture)
                        handler.postDelayed(unparkPicture, UNPARK_SIZE_MS)
                    }
                }
            }
            p.setOnPreparedListener { mp ->
                if (player !== mp) return@setOnPreparedListener
                prepared = true
                val length = try { mp.duration } catch (_: Throwable) { 0 }
                // Example: resumeAt 5000 and duration 60000 seeks to 5 s; resumeAt 0, or a value
                // at or past the end, plays from the start.
                val resume = resumeAt > 0 && resumeAt < length
                if (resume) try { mp.seekTo(resumeAt) } catch (_: Throwable) {}
                MediaVolume.apply("видео ${file.name.take(12)}" + if (resume) " (продолжение)" else "")
                mp.start()
                handler.removeCallbacks(startFallback)
                // Fallback in case the player never reports rendering start.
                handler.postDelayed(startFallback, START_FALLBACK_MS)
            }
            p.setOnSeekCompleteListener { mp ->
                if (swapping && player === mp) {
                    handler.removeCallbacks(unparkPicture)
                    handler.postDelayed(unparkPicture, UNPARK_SIZE_MS)
                }
            }
            p.setOnInfoListener { mp, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                    && player === mp) onPicture()
                // Returning false leaves the info event unhandled.
                false
            }
            p.setOnCompletionListener { mp ->
                if (player === mp && !loop) {
                    completed = true
                    resumeAt = 0
                    listener.onVideoCompleted(this@ContentVideoView)
                }
            }
            // Ошибка во время смены поверхности лечится новым плеером, иначе — провал.
            p.setOnErrorListener { mp, what, extra ->
                if (player === mp) {
                    if (!parked && !swapping) {
                        fail("MediaPlayer error what=$what extra=$extra")
                    } else {
                        recreate("ошибка плеера при смене окна what=$what extra=$extra")
                    }
                }
                // Returning true marks the error handled, so the completion listener is not called
                // for it.
                true
            }
            p.prepareAsync()
            handler.removeCallbacks(prepareTimeout)
            // Only onPicture or releasePlayer cancels this, so it limits preparation plus the
            // first frame.
            handler.postDelayed(prepareTimeout, PREPARE_TIMEOUT_MS)
        } catch (e: Throwable) {
            fail(e.javaClass.simpleName + ": " + e.message)
        }
    }

    /** Картинка появилась: снимаем обложку и таймеры ожидания. */
    private fun onPicture() {
        // Every wait timer is cancelled because a visible frame satisfies all of them.
        handler.removeCallbacks(prepareTimeout)
        handler.removeCallbacks(startFallback)
        handler.removeCallbacks(unparkPicture)
        handler.removeCallbacks(unparkWatch)
        swapping = false
        pictureShown = true
        if (!coverHeld && cover.visibility != View.GONE) cover.visibility = View.GONE
        // startedOnce stays set across recreated players, so listeners hear about the start only
        // once.
        if (!startedOnce) {
            startedOnce = true
            listener.onVideoStarted(this)
        }
    }

    /**
     * Timers are cancelled even when there is no player, so none can fire later against a released
     * one.
     */
    private fun releasePlayer() {
        handler.removeCallbacks(prepareTimeout)
        handler.removeCallbacks(startFallback)
        handler.removeCallbacks(parkTimeout)
        handler.removeCallbacks(unparkPicture)
        handler.removeCallbacks(unparkWatch)
        parked = false
        swapping = false
        showCover()
        val p = player ?: return
        player = null
        // Запоминаем место, чтобы новый плеер продолжил с него.
        if (prepared && !completed) {
            // The position must be read before stop and release; a completed video keeps resumeAt
            // at 0.
            resumeAt = try { p.currentPosition.coerceAtLeast(0) } catch (_: Throwable) { resumeAt }
        }
        prepared = false
        // Listeners are cleared before stop, and the callbacks also check player identity.
        try { p.setOnErrorListener(null) } catch (_: Throwable) {}
        try { p.setOnCompletionListener(null) } catch (_: Throwable) {}
        try { p.stop() } catch (_: Throwable) {}
        try { p.release() } catch (e: Throwable) { Log.w("MonolithContent", "release: $e") }
    }

    /** Окончательное освобождение: после него плеер больше не создаётся. */
    fun release() { failed = true; releasePlayer() }

    private fun fail(reason: String) {
        // Only the first failure is reported; later calls do nothing.
        if (failed) return
        failed = true
        Log.w("MonolithContent", "video failed: $reason")
        releasePlayer()
        // Posted so the listener runs after the current call stack unwinds.
        handler.post { listener.onVideoFailed(this, reason) }
    }

    /** Вписывает поверхность в размер view с сохранением пропорций видео. */
    private fun fitSurface() {
        val vw = videoW; val vh = videoH
        if (vw <= 0 || vh <= 0 || width <= 0 || height <= 0) return
        // Example: a 1920x1080 view and a 720x1280 video give scale min(2.667, 0.84375), so the
        // surface becomes 607x1080, centred.
        val scale = min(width.toFloat() / vw, height.toFloat() / vh)
        val w = (vw * scale).toInt().coerceAtLeast(1)
        val h = (vh * scale).toInt().coerceAtLeast(1)
        val lp = surface.layoutParams as LayoutParams
        // Skips reassigning layoutParams when the size is unchanged, since that would request
        // another layout.
        if (lp.width == w && lp.height == h) return
        lp.width = w; lp.height = h; lp.gravity = Gravity.CENTER
        surface.layoutParams = lp
    }

    /** Видео ещё не показало картинку и не завершилось. */
    val waitingForPicture: Boolean get() = !failed && !completed && !pictureShown

}
