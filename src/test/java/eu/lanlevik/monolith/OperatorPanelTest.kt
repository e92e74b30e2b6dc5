/*
 * Runs the operator panel end to end against a StandInServer, with the app first pointed at an
 * address where nothing answers. The steps must run in order, because they share the one Core and
 * its prefs. A wrong PIN and then the right one open the menu, whose status lines and lab warning
 * are checked. The settings form refuses bad input, and saving a new server or a new code is
 * expected to sync at once. The Cloud button stores the LAN address before replacing it. Finally,
 * repeated wrong PINs lock the pad so that even the right one is ignored.
 */
package eu.lanlevik.monolith

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.WindowManager
import eu.lanlevik.monolith.databinding.WindowMainBinding
import eu.lanlevik.monolith.stubs.RobotHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class OperatorPanelTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Gear, PIN pad, menu with its status lines and LabCheck's warning; settings
     * refuse bad input, a new server and a new code each sync at once; Cloud keeps the LAN address;
     * a run of wrong PINs locks the pad.
     */
    @Test
    fun operatorSignsInSavesSettingsAndIsLockedOut() {
        val dir = AppSteps.copyContent(tmp)
        AppSteps.withServer(dir) { server ->
            AppSteps.startApp("127.0.0.1:9") // nothing answers there
            val holder = AppSteps.mainWindow()
            val b = WindowMainBinding.bind(holder.getChildAt(0))
            // Reads the window's flags, because the window must take focus only while the settings
            // form needs the keyboard.
            val focusable = { (holder.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
            val ctx = b.root.context
            val keys = with(b.pin) { listOf(k0, k1, k2, k3, k4, k5, k6, k7, k8, k9) }
            // Clicks the key for each digit, then lets the host run for 100 ms so the pad's
            // delayed handling completes.
            fun type(pin: String) { pin.forEach { keys[it - '0'].performClick() }; RobotHost.run(100) }
            // Polls the app log for up to 3 s for the given text.
            fun logged(text: String) = AppSteps.waitUntil(text, 3_000) { AppSteps.logContains(text) }

            b.btnGear.performClick()
            assertEquals(View.VISIBLE, b.pin.root.visibility)
            // One wrong PIN leaves 4 tries, so five are allowed in a row.
            type("1234")
            assertEquals(ctx.getString(R.string.pin_wrong, 4), b.pin.pinMessage.text.toString())
            // Registers the lab package so that LabCheck reports it and the menu shows the
            // warning.
            shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
                packageName = LabCheck.LAB_PACKAGE; applicationInfo = ApplicationInfo().apply { packageName = LabCheck.LAB_PACKAGE }
            })
            type("0000")
            val m = b.menu
            assertEquals(View.VISIBLE, m.root.visibility)
            assertEquals(ctx.getString(R.string.sync_line_none), m.syncStatus.text.lines().first())
            assertEquals(ctx.getString(R.string.app_line, "1.0.8", 9), m.appStatus.text.toString())
            assertTrue(m.tourStatus.text.isNotBlank() && m.screenStatus.text.isNotBlank())
            assertEquals(View.VISIBLE, m.labWarning.visibility)
            assertEquals(ctx.getString(R.string.lab_installed), m.labWarning.text.toString())

            val s = b.settings
            m.btnSettings.performClick()
            assertTrue(focusable()) // the form needs the keyboard
            assertEquals("127.0.0.1:9", s.editServer.text.toString())
            s.editServer.setText(" ")
            s.btnSave.performClick()
            assertEquals(ctx.getString(R.string.server_empty), s.settingsMessage.text.toString())
            s.editServer.setText(server.baseUrl)
            s.editPin.setText("12")
            s.btnSave.performClick()
            assertEquals(ctx.getString(R.string.pin_invalid), s.settingsMessage.text.toString())
            assertEquals("127.0.0.1:9", Core.prefs.server)
            // An empty PIN field lets the save go through, and the form returns to the menu
            // without focus.
            s.editPin.setText("")
            s.btnSave.performClick()
            assertEquals(View.VISIBLE, m.root.visibility)
            assertFalse(focusable())
            logged("новая версия 1")

            // The server now wants a code and has newer content: saving the code fetches it at once.
            server.deviceCode = "robot-7"
            // Changing content.json and publishing creates version 2, which should arrive only
            // because the saved code is now accepted.
            File(dir, "content.json").let { it.writeText(it.readText().replace("Городской музей", "Музей")) }
            server.publish()
            m.btnSettings.performClick()
            s.editCode.setText("robot-7")
            s.btnSave.performClick()
            logged("новая версия 2")

            m.btnSettings.performClick()
            // The Cloud button fills in CLOUD_URL. Saving it keeps the previous address in
            // lanServer, and the LAN button puts that address back.
            s.btnCloud.performClick()
            assertEquals(ServerAddress.CLOUD_URL, s.editServer.text.toString())
            s.btnSave.performClick()
            assertTrue(ServerAddress.isCloud(Core.prefs.server))
            assertEquals(server.baseUrl, Core.prefs.lanServer)
            // The code belonged to the LAN server, so it is dropped.
            assertEquals(ctx.getString(R.string.settings_saved) + "\n" + ctx.getString(R.string.code_cleared), b.toast.text.toString())
            m.btnSettings.performClick()
            s.btnLan.performClick()
            assertEquals(server.baseUrl, s.editServer.text.toString())

            s.btnSettingsBack.performClick()
            m.btnClose.performClick()
            assertEquals(View.GONE, b.operator.visibility)
            b.btnGear.performClick()
            // The count restarted after the earlier successful sign-in, so four wrong PINs leave 1
            // try.
            repeat(4) { type("9999") }
            assertEquals(ctx.getString(R.string.pin_wrong, 1), b.pin.pinMessage.text.toString())
            type("9999")
            assertEquals(ctx.getString(R.string.pin_locked, 60), b.pin.pinMessage.text.toString())
            // During the 60 s lock even the right PIN is ignored and the menu stays hidden.
            type("0000")
            assertEquals(View.GONE, m.root.visibility)
            assertEquals(ctx.getString(R.string.pin_locked, 60), b.pin.pinMessage.text.toString())
        }
    }
}
