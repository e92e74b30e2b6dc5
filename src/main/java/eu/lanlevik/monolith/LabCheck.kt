/*
 * Reports whether the lab package is absent, installed, or has a running service, and launches it.
 * state() reuses a result for ten seconds; otherwise compute() asks the package manager first and
 * checks services only once the package is found. open() does not use the cache.
 */
package eu.lanlevik.monolith

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Проверка соседнего приложения «Лаборатория LanleVik» по `packageName`:
 * не установлено, установлено или запущено (есть работающий сервис).
 */
object LabCheck {

    /** `applicationId` Лаборатории. */
    const val LAB_PACKAGE = "com.lanlevik.lab"

    /** Флаг в намерении запуска, с которым Лаборатория открывается из [open]. */
    private const val EXTRA_SHOW_LAB = "show_lab"

    enum class State { ABSENT, INSTALLED, RUNNING }

    // Короткий кэш результата, чтобы не опрашивать системные службы на каждый вызов.
    private const val CACHE_MS = 10_000L
    private var cached: State? = null
    private var cachedAt = 0L

    fun state(ctx: Context): State {
        val now = SystemClock.elapsedRealtime()
        // A result computed at elapsedRealtime 5000 is reused through 14999 and recomputed at
        // 15000.
        cached?.let { if (now - cachedAt < CACHE_MS) return it }
        return compute(ctx).also { cached = it; cachedAt = now }
    }

    private fun compute(ctx: Context): State {
        // Any failure of getPackageInfo counts as ABSENT.
        if (runCatching { ctx.packageManager.getPackageInfo(LAB_PACKAGE, 0) }.isFailure) {
            return State.ABSENT
        }
        return if (running(ctx)) State.RUNNING else State.INSTALLED
    }

    @Suppress("DEPRECATION") // getRunningServices устарел, но другого способа здесь не используется
    private fun running(ctx: Context): Boolean = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // At most 200 services are scanned. A null list or an exception gives false, so an
        // installed lab then reports INSTALLED.
        am.getRunningServices(200)?.any { it.service.packageName == LAB_PACKAGE } == true
    }.getOrDefault(false)

    /** Открыть Лабораторию. Возвращает false, если нечего открывать или запуск не удался. */
    fun open(ctx: Context): Boolean = runCatching {
        // With no launch intent, the return exits open() with false from inside the runCatching
        // lambda.
        val intent = ctx.packageManager.getLaunchIntentForPackage(LAB_PACKAGE)
            ?: return false
        // NEW_TASK lets a non-Activity context start the lab, and a thrown startActivity failure
        // becomes false.
        ctx.startActivity(
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_SHOW_LAB, true),
        )
        true
    }.getOrDefault(false)
}
