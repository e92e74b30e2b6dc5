package eu.lanlevik.monolith

import android.content.Intent
import android.provider.Settings
import android.view.View
import eu.lanlevik.monolith.AppSteps.openOperatorMenu
import eu.lanlevik.monolith.AppSteps.tap
import eu.lanlevik.monolith.AppSteps.text
import eu.lanlevik.monolith.AppSteps.waitUntil
import eu.lanlevik.monolith.stubs.RobotHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class UpdateJobTest {
    /**
     * The menu offers the server's newer version; Update downloads and checks the APK and
     * sends the operator to allow installs, then, allowed, opens the system installer on it.
     */
    @Test
    fun menuOffersUpdateAndOpensInstaller() = AppSteps.withServer { server ->
        AppSteps.startApp(server.baseUrl)
        RobotHost.run(500)
        openOperatorMenu()
        // The button appears only once the version check has finished.
        waitUntil { AppSteps.view(R.id.btnUpdate).visibility == View.VISIBLE }
        assertEquals("Обновить до 1.0.9", text(R.id.btnUpdate))
        assertEquals("Монолит 1.0.8 · доступна версия 1.0.9", text(R.id.appStatus))

        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app)
        // Drains every activity started so far, so the next one read belongs to the Update tap.
        while (started.nextStartedActivity != null) Unit
        tap(R.id.btnUpdate)
        var intent: Intent? = null
        // Keeps the first new intent, the Settings screen sent while installs are not allowed.
        waitUntil { started.nextStartedActivity?.also { intent = it } != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent!!.action)
        assertEquals("package:eu.lanlevik.monolith", intent!!.dataString)
        // The overlay has stepped aside for the installer.
        waitUntil { !PromoOverlayService.isRunning }
        // A time above zero shows the overlay recorded when it left for the installer.
        assertTrue(PromoOverlayService.installerOpenedAt > 0)

        // Allowed, the operator opens Monolith from its icon and presses Update again.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppSteps.openLauncher()
        RobotHost.run(500)
        openOperatorMenu()
        tap(R.id.btnUpdate)
        waitUntil { started.nextStartedActivity?.also { intent = it } != null }
        val i = intent!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The FileProvider authority and root name under which the downloaded APK is handed out.
        assertEquals("content://eu.lanlevik.monolith.updates/update/monolith.apk", i.dataString)
        // Without this grant the installer could not read the content URI.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = app.contentResolver.openInputStream(i.data!!)!!.use { it.readBytes() }
        assertArrayEquals(java.net.URL("${server.baseUrl}/monolith.apk").readBytes(), apk)
        // The update job must have ended once the installer is open.
        assertFalse(AppUpdater.running)
        assertTrue(AppSteps.logContains("открыт установщик Android для 1.0.9"))
    }
}
