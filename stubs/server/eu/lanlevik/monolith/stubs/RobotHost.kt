/*
 * A stand-in for the robot's Android around Robolectric, for the start and the tests: it does for
 * the app what the device does and Robolectric does not. It creates the services that the app
 * starts (and destroys those it stops), lets the main looper's time run in step with the wall
 * clock while the app's own threads work for real, gives a played file its media info, brings a
 * video's surface up once its view is in a window, and draws every overlay window to a PNG.
 */
package eu.lanlevik.monolith.stubs

import android.app.Service
import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

object RobotHost {
    private const val PLAY_MS = 3_000
    private val services = LinkedHashMap<String, ServiceController<Service>>()
    private val surfacesUp: MutableSet<SurfaceView> = Collections.newSetFromMap(WeakHashMap())
    private var startId = 0
    private var logsShown = 0

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The device as its owner has it: overlays allowed, media playable, and a big screen beside the main one. */
    fun prepare(bigScreen: Boolean = true) {
        services.clear(); surfacesUp.clear(); logsShown = 0
        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric decodes nothing: every played file lasts PLAY_MS.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(PLAY_MS, 0) }
        if (bigScreen) ShadowDisplayManager.addDisplay("w960dp-h540dp")
    }

    /** The running instance of a service the app started, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T? = services[cls.name]?.get() as T?

    /** Lets [ms] pass in steps of [step] ms: the app's threads in real time, the main looper in step. */
    fun run(ms: Long, step: Long = 50) {
        var left = ms
        while (left > 0) {
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            serviceCalls()
            surfaces()
            left -= step
        }
    }

    private fun serviceCalls() {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadow.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val c = services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
            c.get().onStartCommand(intent, 0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach {
            services.remove(it.get().javaClass.name); it.destroy()
        }
    }

    /** A SurfaceView's surface comes up once it is attached, as the display's compositor would do it. */
    private fun surfaces() {
        for (root in windows().values.flatten()) each(root) { v ->
            if (v is SurfaceView && v.isAttachedToWindow && surfacesUp.add(v)) {
                val holder = shadowOf(v).fakeSurfaceHolder
                holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
                holder.emitSurfaceChanged(0, v.width, v.height)
            }
        }
        surfacesUp.removeAll { !it.isAttachedToWindow }
    }

    private fun each(v: View, f: (View) -> Unit) {
        f(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) each(v.getChildAt(i), f)
    }

    /** Display id -> the overlay windows' root views on it. */
    fun windows(): Map<Int, List<View>> {
        val dm = app.getSystemService(DisplayManager::class.java)!!
        return dm.displays.associate { d ->
            val wm = app.createDisplayContext(d).getSystemService(Context.WINDOW_SERVICE) as WindowManager
            d.displayId to Shadow.extract<ShadowWindowManagerImpl>(wm).views.toList()
        }
    }

    /** Draws every window into dir/<label>-display<id>-<n>.png. */
    fun savePngs(dir: File, label: String) {
        dir.mkdirs()
        for ((display, views) in windows()) views.forEachIndexed { n, v ->
            if (v.width <= 0 || v.height <= 0) return@forEachIndexed
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(android.graphics.Canvas(bmp))
            File(dir, "$label-display$display-$n.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** The app's log lines since the last call (tags Monolith*). */
    fun newLogLines(): List<String> {
        val logs = ShadowLog.getLogs()
        val fresh = logs.drop(logsShown).filter { it.tag.startsWith("Monolith") }.map { "${it.tag}: ${it.msg}" }
        logsShown = logs.size
        return fresh
    }
}
