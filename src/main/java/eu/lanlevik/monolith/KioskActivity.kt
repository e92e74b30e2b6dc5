/*
 * The launcher screen. Without the overlay permission it says so, and its primary button opens the
 * system screen that grants it to this app; the check runs again on every resume, so coming back
 * from that screen with the permission opens the overlay and finishes. The secondary button opens
 * the lab while LabCheck finds it installed.
 */
package eu.lanlevik.monolith

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View

import eu.lanlevik.monolith.databinding.ActivityKioskBinding

/** Значок приложения: разрешение «поверх других приложений» и запуск окна Monolith. */
class KioskActivity : Activity() {

    private lateinit var b: ActivityKioskBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityKioskBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnPrimary.setText(R.string.btn_grant)
        b.btnPrimary.setOnClickListener { openPermissionScreen() }
        b.btnSecondary.setText(R.string.btn_open_lab)
        b.btnSecondary.setOnClickListener { LabCheck.open(this) }
    }

    override fun onResume() {
        super.onResume()
        if (Settings.canDrawOverlays(this)) {
            PromoOverlayService.openByHand(this, "значок приложения")
            finish()
            return
        }
        b.message.setText(R.string.kiosk_need_overlay)
        // Кнопка Лаборатории — только когда она установлена.
        b.btnSecondary.visibility =
            if (LabCheck.state(this) == LabCheck.State.ABSENT) View.GONE else View.VISIBLE
    }

    /** Системный экран разрешения для этого приложения; если его нет — сказать об этом. */
    private fun openPermissionScreen() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            b.message.setText(R.string.kiosk_settings_missing)
        }
    }
}
