/*
 * Holds the process-wide components and shared state, created once by init and started once by
 * ensureRunning. init must run before anything reads prefs, store, syncer or heartbeat, because
 * these are lateinit and throw until assigned. Changes raised from any thread are merged into one
 * bit mask and handed to listeners on the main thread. Every log line goes to logcat and the
 * in-memory buffer, and raises CHANGED_LOG.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

object Core {

    private const val TAG = "Monolith"

    lateinit var app: Context
        private set
    lateinit var prefs: Prefs
        private set
    lateinit var store: ContentStore
        private set
    lateinit var syncer: Syncer
        private set
    lateinit var heartbeat: Heartbeat
        private set

    @Volatile var frame: Frame? = null

    @Volatile var contentDisplay: Int? = null

    val codeRefusal = CodeRefusal()

    @Volatile var bigScreenShown = false

    @Volatile var lastError: String? = null

    val log = LogBuffer(100)

    @Volatile var updateInfo: VersionInfo? = null
        set(info) {
            // An equal value, by equals, returns early, so no repeated log line or CHANGED_UPDATE
            // goes out. Clearing to null still notifies but logs nothing.
            if (info == field) return
            field = info
            if (info != null) log("Обновление: на сервере версия ${info.versionName} (${info.versionCode})")
            notifyChanged(CHANGED_UPDATE)
        }

    private val main = Handler(Looper.getMainLooper())

    fun log(text: String) { Log.i(TAG, text); log.add(LogBuffer.stamp(text)); notifyChanged(CHANGED_LOG) }

    fun logRepeating(text: String) {
        Log.i(TAG, text); log.addCollapsing(LogBuffer.stamp(text)); notifyChanged(CHANGED_LOG)
    }

    /**
     * Keeps the text in lastError as well as logging it, so the latest error stays readable after
     * newer lines.
     */
    fun error(text: String) {
        lastError = text
        log(text)
    }

    fun init(context: Context) {
        // Only the first call builds anything, and it uses the application context so no Activity
        // is held. Later calls, even with another context, change nothing.
        if (::app.isInitialized) return
        app = context.applicationContext
        prefs = Prefs(app)
        store = ContentStore(app.filesDir)
        syncer = Syncer(app, store)
        heartbeat = Heartbeat(app, syncer)
    }

    @Volatile private var started = false

    fun ensureRunning() {
        if (started) return
        started = true

        // Starts syncing and the heartbeat, and begins the volume logger that reposts itself. The
        // started flag keeps a second call from posting volumeWatch twice.
        log("Monolith ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) запущен; ${TrustedRoots.describe()}; сервер ${prefs.serverBase}, код робота ${DeviceCode.logState()}")
        syncer.start()
        heartbeat.start()
        main.post(volumeWatch)
    }

    /**
     * Gives null before init has created syncer, instead of throwing on the uninitialized
     * property.
     */
    val manifest: Manifest? get() = if (::syncer.isInitialized) syncer.current?.manifest else null

    interface Listener { fun onCoreChanged(what: Int) }

    /**
     * Copy-on-write iteration lets a listener remove itself during flush, and adding the same
     * listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    @Volatile private var pendingFlags = 0

    /**
     * Takes and clears the mask under the same lock notifyChanged uses, so a flag raised after the
     * clear posts a new flush. A throwing listener is logged and the rest still run.
     */
    private val flush = Runnable {
        val what = synchronized(this) { pendingFlags.also { pendingFlags = 0 } }
        for (l in listeners) try { l.onCoreChanged(what) } catch (e: Throwable) { Log.w(TAG, "listener", e) }
    }

    /**
     * Each flag is its own bit so they combine with or: CHANGED_SYNC or CHANGED_LOG arrives as 10.
     */
    const val CHANGED_CONTENT = 1
    const val CHANGED_SYNC = 2
    const val CHANGED_UPDATE = 4
    const val CHANGED_LOG = 8

    // Change flags are collected until the pending flush runs on the main thread.
    fun notifyChanged(what: Int) {
        // Only the call that finds the mask empty posts flush. Example: notifyChanged(2) then
        // notifyChanged(8) before flush runs posts once, and listeners get 10. A zero flag leaves
        // the mask empty, so every such call posts again.
        val shouldPost = synchronized(this) {
            val first = pendingFlags == 0
            pendingFlags = pendingFlags or what
            first
        }
        if (shouldPost) main.post(flush)
    }

    private const val VOLUME_LOG_MS = 60_000L

    /**
     * Once posted, it logs the media volume and reschedules itself every VOLUME_LOG_MS for the
     * life of the process.
     */
    private val volumeWatch = object : Runnable {
        override fun run() {
            MediaVolume.logLevel()
            main.postDelayed(this, VOLUME_LOG_MS)
        }
    }
}
