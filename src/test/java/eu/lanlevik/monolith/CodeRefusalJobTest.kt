package eu.lanlevik.monolith

import eu.lanlevik.monolith.AppSteps.openOperatorMenu
import eu.lanlevik.monolith.AppSteps.tap
import eu.lanlevik.monolith.AppSteps.text
import eu.lanlevik.monolith.AppSteps.waitUntil
import eu.lanlevik.monolith.stubs.RobotHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CodeRefusalJobTest {
    /**
     * A server that answers 401 unauthorized to the robot's code is asked nothing more for
     * a while, neither by the heartbeat nor by the operator's Sync, though it would now accept.
     */
    @Test
    fun refusedCodeHoldsRequestsBack() = AppSteps.withServer { server ->
        server.deviceCode = "robot-8"
        Core.prefs.deviceCode = "robot-7"
        AppSteps.startApp(server.baseUrl)
        waitUntil { AppSteps.logContains("Код робота отклонён сервером — следующий запрос через 60 с") }
        assertEquals("Сервер не принял код робота — код устройства не подходит", Core.syncer.status.error)

        server.deviceCode = "robot-7"
        RobotHost.run(6_000)
        assertNull(server.lastBeat)
        openOperatorMenu()
        tap(R.id.btnSync)
        waitUntil { text(R.id.syncStatus).endsWith(RobotHost.app.getString(R.string.sync_code_wait)) }
        assertNull(Core.syncer.current)
    }
}
