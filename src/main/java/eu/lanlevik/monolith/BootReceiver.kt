/*
 * On a boot or an update of its own package, it initialises Core and clears closedByOperator on
 * boot only. Unless autostart is off, it then starts KeepAliveService with a delay that depends on
 * the trigger.
 */
package eu.lanlevik.monolith

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Catches BOOT_COMPLETED / QUICKBOOT_POWERON and MY_PACKAGE_REPLACED and starts
 * [KeepAliveService] if autostart is on.
 *
 * A boot clears closedByOperator; an app update does not.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns at once, before Core is initialised.
        val replaced = when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> true
            Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> false
            else -> return
        }
        // Must run before Core.prefs is read, since the receiver may be the first component
        // started in a fresh process.
        Core.init(context)
        val p = Core.prefs
        if (!replaced) p.closedByOperator = false
        if (!p.autostart) {
            Log.i(TAG, "${intent.action}: autostart is off")
            return
        }
        // After an update the service is started sooner than after a boot.
        KeepAliveService.start(
            context,
            if (replaced) "updated" else "boot",
            if (replaced) UPDATE_ALARM_AFTER_MS else BOOT_ALARM_AFTER_MS)
    }

    private companion object {
        const val TAG = "MonolithBoot"
        const val BOOT_ALARM_AFTER_MS = 8_000L
        const val UPDATE_ALARM_AFTER_MS = 3_000L
    }
}
