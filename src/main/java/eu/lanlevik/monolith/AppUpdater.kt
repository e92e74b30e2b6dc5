/*
 * Downloads a newer APK of this app on a background thread and checks its package name and version
 * code through PackageManager. On the main looper it then either opens the system installer or
 * parks the file in pending until installGate allows it. start is the only entry point: it first
 * tries a parked file, and otherwise sets running and spawns the worker. Status lines go into
 * lastText, lastPercent and the listeners, either queued through post or delivered directly by
 * finish. A final line from either one clears running.
 */
package eu.lanlevik.monolith

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Self-update: download `monolith.apk` from the given base url, verify its sha256, check
 * that it is this app in a newer version, and hand the file to the system package
 * installer. The user confirms the install there.
 *
 * The file is kept under `getExternalFilesDir("update")` (or the internal files dir) and is
 * checked before the installer is opened.
 */
object AppUpdater {
    private const val TAG = "AppUpdater"

    /** Archives with a version code at or below this one are not installed. */
    private const val MIN_ALLOWED_VERSION_CODE = BuildConfig.VERSION_CODE.toLong()

    /**
     * The same name is used for the remote path under the base url and for the local file, so each
     * download replaces the previous file.
     */
    const val APK_NAME = "monolith.apk"
    private const val UPDATE_DIR = "update"
    /** Free space required on top of the APK size. */
    private const val SPACE_MARGIN = 30L * 1024 * 1024

    private const val MIME_APK = "application/vnd.android.package-archive"

    /**
     * [installGate]: whether the installer may be opened right now; if not, the verified
     * file waits in [pending] for the next [start].
     * [beforeInstaller]: runs right before the installer is opened.
     */
    @Volatile
    var installGate: (() -> Boolean)? = null

    @Volatile
    var beforeInstaller: (() -> Unit)? = null

    /**
     * An update that has been downloaded and verified while the installer could not be
     * opened: the file and its version name. Picked up by the next [start].
     */
    private var pending: Pair<File, String>? = null

    /** While true a second [start] is refused. */
    @Volatile
    var running = false
        private set

    /** Latest progress line, text + percent (-1 = indeterminate / finished), for the activity UI. */
    @Volatile
    var lastText = ""
        private set
    /**
     * Kept alongside lastText so addListener can replay the full current state; -1 also marks a
     * finished run.
     */
    @Volatile
    private var lastPercent = -1

    fun interface Listener {
        fun onUpdateStatus(text: String, percent: Int, running: Boolean)
    }

    /**
     * A copy-on-write set: finish and post can loop over it while listeners are added or removed,
     * and adding the same listener twice delivers only once.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    /**
     * Handler on the main looper; status lines and the install decision go through it so listeners
     * and the installer hand-off run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Subscribe (delivers the current state right away). */
    fun addListener(l: Listener) {
        listeners.add(l)
        // Called on the caller's thread, not through main, so the listener sees the state at once,
        // even when no update has run yet.
        l.onUpdateStatus(lastText, lastPercent, running)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    /**
     * Start an update from [base]. False = already running. The download runs on a
     * background thread; progress goes to the listeners.
     */
    fun start(context: Context, base: String, info: VersionInfo): Boolean {
        // Refused while a download or install hand-off is in progress; running is cleared only by
        // finish or a final post.
        if (running) return false
        // An update is already waiting for the installer: launch it instead of downloading again.
        if (installPending(context)) return true
        running = true
        // The worker thread keeps only the application context, so the calling activity can go
        // away during a long download.
        val app = context.applicationContext
        val url = "$base/$APK_NAME"
        // Percent 0 with running true is the first line the listeners see, before any bytes
        // arrive.
        post(app.getString(R.string.update_connecting, info.versionName), 0, true)
        // All network and file work happens on this thread; run reports back only through post and
        // main.post.
        Thread({ run(app, url, info) }, "app-update").start()
        return true
    }

    private fun run(context: Context, url: String, info: VersionInfo) {
        try {
            val dir = updateDir(context)
            val dest = File(dir, APK_NAME)
            // A leftover file or .part from an earlier attempt is removed, so the download starts
            // from empty.
            if (dest.exists()) dest.delete()
            File(dest.path + SyncFile.PART).delete()

            val need = info.bytes + SPACE_MARGIN
            val free = dir.usableSpace
            // A usableSpace of 0 skips the check; only a known but too small value fails. Example:
            // a 20 MB APK needs 50 MB, so with 40 MB free the run stops with update_no_space.
            if (free in 1 until need) {
                throw HttpFetch.FetchException(
                    context.getString(R.string.update_no_space, HttpFetch.mb(dir.usableSpace)))
            }
            Core.log("Обновление: качаю $url (${info.versionName}, ${HttpFetch.mb(info.bytes)} МБ)")
            // Last percent sent; the callback posts only when it changes, so at most about 101
            // progress lines reach the main thread.
            var lastPct = -1
            // The callback gets the bytes done so far. The percent divides by info.bytes with a
            // floor of 1, which avoids a division by zero, and is clamped to 0..100. For example,
            // 5 MB of 20 MB gives 25.
            HttpFetch.download(url, dest, info.sha256, info.bytes) { done ->
                val pct = (done * 100 / info.bytes.coerceAtLeast(1L)).toInt().coerceIn(0, 100)
                if (pct != lastPct) {
                    lastPct = pct
                    post(context.getString(R.string.update_progress, pct), pct, true)
                }
            }
            // The checksum matches; make sure the file is really this app.
            val archive = try {
                // Reads the package name and version from the downloaded archive; any exception is
                // treated like an unreadable archive.
                context.packageManager.getPackageArchiveInfo(dest.absolutePath, 0)
            } catch (e: Throwable) {
                null
            }
            // An unreadable archive ends the run with update_bad_file; the file stays on disk
            // until the next run deletes it.
            if (archive == null) {
                throw HttpFetch.FetchException(context.getString(R.string.update_bad_file))
            }
            if (archive.packageName != context.packageName) {
                // A checksum-valid file from another package is deleted before failing.
                dest.delete()
                throw HttpFetch.FetchException(
                    context.getString(R.string.update_wrong_package, archive.packageName ?: "?"))
            }
            // Not newer than this build: nothing to install.
            val code = PackageInfoCompat.getLongVersionCode(archive)
            // Codes at or below MIN_ALLOWED_VERSION_CODE end the run as a normal final status with
            // percent -1, not as an error.
            if (code <= MIN_ALLOWED_VERSION_CODE) {
                dest.delete()
                post(context.getString(R.string.update_latest, BuildConfig.VERSION_NAME), -1, false)
                return
            }
            // Falls back to the numeric code when the archive has no version name; this label
            // travels into pending, the installer message and the log.
            val incoming = archive.versionName ?: code.toString()
            Core.log("Обновление: ${BuildConfig.VERSION_NAME} → $incoming проверено (sha256 совпадает)")
            // Both branches end the run through finish, either inside launchInstaller or here.
            main.post {
                if (installGate?.invoke() == true) {
                    launchInstaller(context, dest, incoming)
                } else {
                    // Keep the verified file until the installer can be opened.
                    pending = dest to incoming
                    // running is cleared, so the next start reaches installPending instead of
                    // being refused.
                    finish(context.getString(R.string.update_waiting, incoming))
                }
            }
        } catch (e: Throwable) {
            // Every failure lands here: the space check, the download and the archive checks. The
            // text comes from HttpFetch.explain, and the final post clears running.
            Log.w(TAG, "update from $url failed", e)
            val msg = HttpFetch.explain(context, e, url)
            Core.error("Обновление не удалось: $msg")
            post(context.getString(R.string.update_failed, msg), -1, false)
        }
    }

    /**
     * Pick up an update that is already downloaded and verified but has not been handed to
     * the installer yet. True = it was handed over. The file is checked again; if it is not
     * a newer build of this app, it is deleted.
     */
    private fun installPending(context: Context): Boolean {
        // Nothing parked: start goes on to a fresh download.
        val (file, ver) = pending ?: return false
        // Cleared before the checks so a parked file is offered only once; every failing path
        // below deletes it.
        pending = null
        val ok = try {
            val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                ?: return false.also { file.delete() }
            archive.packageName == context.packageName &&
                PackageInfoCompat.getLongVersionCode(archive) > MIN_ALLOWED_VERSION_CODE
        } catch (e: Throwable) {
            false
        }
        // The file may have been removed since it was parked; isFile catches that along with a
        // failed check.
        if (!file.isFile || !ok) {
            file.delete()
            return false
        }
        // Set for the hand-off only; launchInstaller ends with finish, which clears it again.
        running = true
        // Returns true whatever launchInstaller then reports, so start does not download in this
        // case.
        launchInstaller(context.applicationContext, file, ver)
        return true
    }

    /** App-specific storage for the downloaded APK. */
    private fun updateDir(context: Context): File {
        // External app-specific storage is preferred; when it is null the internal files dir is
        // used.
        val dir = context.getExternalFilesDir(UPDATE_DIR)
            ?: File(context.filesDir, UPDATE_DIR)
        // A directory that cannot be created is thrown as a FetchException, which run turns into
        // an update_failed status.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw HttpFetch.FetchException("cannot create ${dir.absolutePath}")
        }
        return dir
    }

    /** Hand the verified APK to the system installer. Must run on the main thread. */
    private fun launchInstaller(context: Context, apk: File, newVersion: String) {
        try {
            // Let the caller prepare before the installer opens; a failure there does not
            // stop the install.
            try {
                beforeInstaller?.invoke()
            } catch (e: Throwable) {
                Log.w(TAG, "beforeInstaller: $e")
            }
            // 26+: installing needs the "install unknown apps" permission; send the user to
            // grant it first.
            if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
                // Opens the per-app unknown-sources screen. The run then ends without setting
                // pending, so a later start downloads the file again.
                val allow = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(allow)
                finish(context.getString(R.string.update_allow_unknown))
                return
            }

            val install = Intent(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Below 24 the installer gets a plain file URI; from 24 on it gets a FileProvider
            // content URI with a read grant instead.
            if (Build.VERSION.SDK_INT < 24) {
                // A file URI: the installer must be able to reach the file by path.
                makeWorldReadable(apk, context)
                install.setDataAndType(Uri.fromFile(apk), MIME_APK)
            } else {
                // getUriForFile needs a FileProvider declared with this authority whose paths
                // cover the update dir; otherwise it throws and the catch-all below reports
                // update_failed.
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.updates", apk)
                install.setDataAndType(uri, MIME_APK)
                // Grants the installer temporary read access to the content URI.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(install)
            Core.log("Обновление: открыт установщик Android для $newVersion")
            finish(context.getString(R.string.update_installer, newVersion))
        } catch (e: ActivityNotFoundException) {
            // Reached when no activity handles ACTION_VIEW for the APK type; the user sees the
            // update_no_installer text.
            finish(context.getString(R.string.update_failed, context.getString(R.string.update_no_installer)))
        } catch (e: Throwable) {
            Log.w(TAG, "installer", e)
            // Any other error is shown as its class name and message.
            finish(context.getString(R.string.update_failed, "${e.javaClass.simpleName}: ${e.message}"))
        }
    }

    /**
     * Make the APK readable for an installer that opens it by path.
     * [setReadable] alone is not enough: the directories must be traversable too. So for up
     * to four levels above the file, stopping at a shared root, it sets the X bit.
     */
    private fun makeWorldReadable(apk: File, context: Context) {
        apk.setReadable(true, false)
        // The walk stops at these directories: the parents of the external and internal files
        // dirs.
        val topShared = listOfNotNull(
            context.getExternalFilesDir(null)?.parentFile,
            context.filesDir.parentFile,
        )
        var dir: File? = apk.parentFile
        var depth = 0
        // depth++ < 4 allows at most four directories. For example, for
        // filesDir/update/monolith.apk it marks filesDir/update, then filesDir, then filesDir's
        // parent. That parent is in topShared and ends the walk.
        while (dir != null && depth++ < 4) {
            dir.setExecutable(true, false)
            if (dir in topShared) break
            dir = dir.parentFile
        }
    }

    /**
     * Reports a final line directly on the calling thread, unlike post, and clears running.
     */
    private fun finish(text: String) {
        running = false
        lastText = text
        lastPercent = -1
        for (l in listeners) l.onUpdateStatus(text, -1, false)
    }

    // Delivers a status line on the main thread; a final line (not running) also clears [running].
    private fun post(text: String, percent: Int, isRunning: Boolean) {
        // Queued on the main looper, so lines reach listeners in the order run posted them.
        main.post {
            if (!isRunning) running = false
            lastText = text
            lastPercent = percent
            for (l in listeners) l.onUpdateStatus(text, percent, isRunning)
        }
    }
}
