/*
 * Keeps the process alive as a foreground service while the overlay is closed: after a boot, an
 * update, an operator close or an installer hand-off, so sync and the heartbeat go on. After the
 * given delay it opens the overlay unless the operator closed it; after an operator close it waits
 * out Reopen's countdown and opens it again while autostart is on. It stops once it has opened the
 * overlay, and PromoOverlayService stops it when the overlay opens another way.
 */
package eu.lanlevik.monolith

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

/** Держит приложение живым, пока окно закрыто, и открывает его, когда пора. */
class KeepAliveService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private var reason = "перезапуск"
    private val check = Runnable { check() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Core.init(this)
        PromoOverlayService.foreground(this, NOTIFICATION_ID)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Перезапуск системой приходит без намерения: проверить сразу.
        reason = intent?.getStringExtra(EXTRA_REASON) ?: "перезапуск"
        val delay = intent?.getLongExtra(EXTRA_DELAY, 0L) ?: 0L
        Core.ensureRunning()
        Core.log("Monolith работает в фоне ($reason)" + if (delay > 0) ", проверка через ${delay / 1000} с" else "")
        main.removeCallbacks(check)
        main.postDelayed(check, delay)
        return START_STICKY
    }

    private fun check() {
        val p = Core.prefs
        if (p.closedByOperator) {
            // Без автозапуска окно откроют только значок или кабинет.
            val left = Reopen.leftMs(true, p.autostart, p.closedAt, SystemClock.elapsedRealtime()) ?: return
            if (left > 0) {
                main.postDelayed(check, left)
                return
            }
            Core.log("Monolith: прошло ${Reopen.AUTO_REOPEN_MS / 60_000} мин после закрытия оператором — открываю снова")
            p.closedByOperator = false
        }
        PromoOverlayService.openByHand(this, reason)
        stopSelf()
    }

    override fun onDestroy() {
        main.removeCallbacks(check)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val EXTRA_REASON = "reason"
        private const val EXTRA_DELAY = "delay_ms"

        /** Запустить (или перезапустить с новым сроком) через [delayMs] мс. */
        fun start(context: Context, reason: String, delayMs: Long) {
            val intent = Intent(context, KeepAliveService::class.java)
                .putExtra(EXTRA_REASON, reason)
                .putExtra(EXTRA_DELAY, delayMs)
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }
    }
}
