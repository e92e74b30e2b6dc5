/*
 * Plays the published content by the head screen's mode: the idle playlist while no tour drives,
 * the driving playlist while the robot drives and the arrived stop's media at a stop. Only items
 * whose file is on disk are played; with none left the scene is NONE. Each shown item is a new
 * Frame in Core.frame. The content goes where DisplayPlan puts it: on the big screen into an
 * overlay window of its own, on the main display into MainWindow's content host, which is given
 * back when the content moves off or there is nothing to play. Images are decoded off the main
 * thread and stay for their duration; videos play through and a failed one is skipped. Every
 * other call runs on the main thread.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File

/** Показ контента на большом или основном экране. */
class ContentShow(private val ctx: Context, private val window: MainWindow) :
    Core.Listener, ContentVideoView.Listener {

    private var started = false
    private var arrived: Stop? = null
    private var status: TourStatus? = null

    /** Head mode and stop the scene was made for; null before the first scene. */
    private var mode: HeadMode? = null
    private var stop: Stop? = null
    private var kind = SceneKind.NONE
    private var items: List<PlayItem> = emptyList()
    private var index = 0

    /** Items failed in a row; when all of them failed the scene has nothing to play. */
    private var failures = 0

    /** Token of the latest frame; a decoded image that comes back under an older one is dropped. */
    private var token = 0L

    private var pick = DisplayPlan.Pick(DisplayPlan.Place.WAITING, null)

    /** Where item views go while content is shown: the big screen's root or the content host. */
    private var host: ViewGroup? = null
    private var bigWm: WindowManager? = null
    private var bigRoot: DrawnFrame? = null
    private var onMain = false

    /** The current item's view. */
    private var shown: View? = null
    private var announcing = false

    private val next = Runnable { showItem(index + 1) }

    /** A big screen that comes or goes can change the pick ("auto", or "1" waiting for it). */
    private val displayWatch = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = displayChanged()
        override fun onDisplayRemoved(displayId: Int) = displayChanged()
        override fun onDisplayChanged(displayId: Int) {}
    }

    fun start() {
        if (started) return
        started = true
        Core.addListener(this)
        Displays.manager(ctx).registerDisplayListener(displayWatch, mainHandler)
        pick = DisplayPlan.pick(ctx)
        logPick()
        scene(restart = true)
    }

    fun update(arrived: Stop?, st: TourStatus?) {
        this.arrived = arrived
        status = st
        if (started) scene(restart = false)
    }

    /** Moves the content when the pick differs; the current item starts over there. */
    fun displayChanged() {
        if (!started) return
        (shown as? ContentVideoView)?.setVolume(volume())
        val p = DisplayPlan.pick(ctx)
        // Compared by place and display id, so a display event that changes nothing keeps playing.
        if (p.place == pick.place && p.display?.displayId == pick.display?.displayId) return
        detach()
        pick = p
        logPick()
        showItem(index)
    }

    /** Где показывается контент или почему нет. */
    fun screenLine(): String {
        val d = pick.display
        return when {
            pick.place == DisplayPlan.Place.WAITING -> ctx.getString(R.string.screen_waiting)
            host == null || d == null -> ctx.getString(R.string.screen_none)
            pick.place == DisplayPlan.Place.BIG -> ctx.getString(R.string.screen_big, Displays.shortText(d))
            else -> ctx.getString(R.string.screen_main, Displays.shortText(d))
        }
    }

    /** Пока звучит объявление, звук видео приглушён. */
    fun announcing(on: Boolean) {
        if (announcing == on) return
        announcing = on
        (shown as? ContentVideoView)?.setVolume(volume())
    }

    fun release() {
        if (!started) return
        started = false
        Core.removeListener(this)
        try { Displays.manager(ctx).unregisterDisplayListener(displayWatch) } catch (_: Throwable) {}
        detach()
        token++
        Core.frame = null
        Core.log("Показ: остановлен")
    }

    /** A new or repaired manifest restarts the scene's playlist from its first item. */
    override fun onCoreChanged(what: Int) {
        if ((what and Core.CHANGED_CONTENT) != 0) scene(restart = true)
    }

    // ----------------------------------------------------------------------- scene

    private fun scene(restart: Boolean) {
        val m = Core.manifest
        val mode = HeadScreen.mode(m, arrived, status)
        val s = if (mode == HeadMode.AT_STOP) m?.stop(arrived?.id) else null
        // A new status with the same mode and stop keeps the playlist running.
        if (!restart && mode == this.mode && s?.id == stop?.id) return
        this.mode = mode
        stop = s
        val k = when (mode) {
            HeadMode.AT_STOP -> SceneKind.STOP
            HeadMode.DRIVING -> SceneKind.DRIVING
            HeadMode.IDLE -> SceneKind.IDLE
        }
        items = playlist(m, k, s)
        kind = if (items.isEmpty()) SceneKind.NONE else k
        failures = 0
        val where = s?.let { " «${it.title}»" } ?: ""
        Core.log(
            if (items.isEmpty()) "Показ: ${k.wire}$where — показывать нечего"
            else "Показ: ${k.wire}$where, файлов ${items.size}"
        )
        showItem(0)
    }

    /**
     * The scene's items whose file is on disk. An item alone loops: a video repeats, an image
     * stays. A stop's media has no duration, so its image stays for the whole stop.
     */
    private fun playlist(m: Manifest?, k: SceneKind, s: Stop?): List<PlayItem> {
        if (m == null) return emptyList()
        val list = when (k) {
            SceneKind.IDLE -> m.idle
            SceneKind.DRIVING -> m.driving
            SceneKind.STOP -> listOfNotNull(s?.media?.let { PlaylistItem(it, null) })
            SceneKind.NONE -> emptyList()
        }
        val ready = list.mapNotNull { p ->
            m.media[p.media]?.takeIf { Core.store.mediaFile(it).isFile }?.let { it to p.durationS }
        }
        return ready.map { (media, secs) -> PlayItem(media, ready.size == 1, secs?.let { it * 1000L }) }
    }

    // ------------------------------------------------------------------------ items

    private fun showItem(i: Int) {
        mainHandler.removeCallbacks(next)
        token++
        val target = if (items.isEmpty()) null else attach()
        if (target == null) {
            // Nothing to play, or no display for it: the main display gets its head screen back.
            detach()
            Core.frame = Frame(stop, SceneKind.NONE, null, token)
            return
        }
        index = i % items.size
        val item = items[index]
        Core.frame = Frame(stop, kind, item, token)
        val file = Core.store.mediaFile(item.media)
        if (item.media.isVideo) {
            val v = ContentVideoView(target.context, file, item.loop, volume(), this)
            // A swapped main window parks the player instead of dropping it.
            v.keepOnDetach = true
            put(v)
            return
        }
        val t = token
        val size = pick.display?.let { Displays.realSize(it) }
            ?: ctx.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }
        decoder.execute {
            val bmp = try { decode(file, size.x, size.y) } catch (e: Throwable) { null }
            mainHandler.post { if (t == token) imageReady(item, bmp) }
        }
    }

    private fun imageReady(item: PlayItem, bmp: Bitmap?) {
        val target = host ?: return
        if (bmp == null) {
            skip("картинка ${item.media.id} не читается")
            return
        }
        failures = 0
        put(ImageView(target.context).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(bmp)
        })
        if (items.size > 1) {
            mainHandler.postDelayed(next, item.durationMs ?: Manifest.DEFAULT_IMAGE_S * 1000L)
        }
    }

    /**
     * Decodes at the largest power-of-two step that still covers the screen. Example: a 4000x3000
     * picture for a 1920x1080 screen is decoded at 1/2, as 2000x1500.
     */
    private fun decode(file: File, w: Int, h: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var step = 1
        while (bounds.outWidth / (step * 2) >= w && bounds.outHeight / (step * 2) >= h) step *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = step })
    }

    /** The old view goes only once the new one is in, so an image change shows no gap. */
    private fun put(v: View) {
        val old = shown
        shown = v
        host?.addView(v, FrameLayout.LayoutParams(MATCH, MATCH))
        old?.let(::drop)
    }

    private fun drop(v: View) {
        (v as? ContentVideoView)?.release()
        (v.parent as? ViewGroup)?.removeView(v)
    }

    /** A failed item is skipped; when every item failed in a row, there is nothing to play. */
    private fun skip(why: String) {
        failures++
        if (failures >= items.size) {
            Core.logRepeating("Показ: $why — показывать нечего")
            items = emptyList()
            kind = SceneKind.NONE
        } else {
            Core.logRepeating("Показ: $why — пропускаю")
        }
        showItem(index + 1)
    }

    private fun volume() = Core.prefs.videoVolume * if (announcing) ANNOUNCE_DUCK else 1f

    override fun onVideoStarted(v: ContentVideoView) {
        if (v === shown) failures = 0
    }

    override fun onVideoCompleted(v: ContentVideoView) {
        if (v === shown) showItem(index + 1)
    }

    override fun onVideoFailed(v: ContentVideoView, why: String) {
        if (v === shown) skip("видео ${items.getOrNull(index)?.media?.id} не воспроизводится ($why)")
    }

    // ---------------------------------------------------------------------- display

    /** The place to put item views on the picked display, opened on first use; null if none. */
    private fun attach(): ViewGroup? {
        host?.let { return it }
        val d = pick.display
        when (pick.place) {
            DisplayPlan.Place.BIG -> {
                if (d == null) return null
                val dctx = ctx.createDisplayContext(d)
                val wm = dctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val root = DrawnFrame(dctx)
                root.setBackgroundColor(Color.BLACK)
                root.onDrawn = {
                    // Content counts as shown once the window drew an item.
                    if (root === bigRoot && root.childCount > 0 && !Core.bigScreenShown) {
                        Core.bigScreenShown = true
                        Core.log("Показ: контент на большом экране id=${d.displayId}")
                    }
                }
                try {
                    wm.addView(root, bigParams())
                } catch (e: Throwable) {
                    Core.error("Показ: окно на большом экране не открылось — ${e.javaClass.simpleName}: ${e.message}")
                    return null
                }
                bigWm = wm
                bigRoot = root
                host = root
            }
            DisplayPlan.Place.MAIN -> {
                window.setContentOnMain(true)
                onMain = true
                host = window.b.contentHost
            }
            DisplayPlan.Place.WAITING -> return null
        }
        Core.contentDisplay = d?.displayId ?: Display.DEFAULT_DISPLAY
        return host
    }

    /** Drops the item view, closes the big screen's window and gives the content host back. */
    private fun detach() {
        mainHandler.removeCallbacks(next)
        shown?.let(::drop)
        shown = null
        bigRoot?.let { r -> try { bigWm?.removeView(r) } catch (_: Throwable) {} }
        bigRoot = null
        bigWm = null
        if (onMain) {
            window.setContentOnMain(false)
            onMain = false
        }
        host = null
        Core.bigScreenShown = false
        Core.contentDisplay = null
    }

    private fun bigParams() = WindowManager.LayoutParams(
        MATCH, MATCH,
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        PixelFormat.OPAQUE,
    )

    private fun logPick() {
        val d = pick.display
        Core.log(when (pick.place) {
            DisplayPlan.Place.BIG -> "Показ: большой экран ${d?.let(Displays::shortText)}"
            DisplayPlan.Place.MAIN -> "Показ: основной экран" + (d?.let { " " + Displays.shortText(it) } ?: "")
            DisplayPlan.Place.WAITING -> "Показ: большого экрана нет — ждём его (экран «1»)"
        })
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

        /** Share of the video volume left while an announcement plays. */
        const val ANNOUNCE_DUCK = 0.2f
    }
}
