package eu.lanlevik.monolith

import android.os.Looper
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import eu.lanlevik.monolith.databinding.WindowMainBinding
import eu.lanlevik.monolith.stubs.RobotHost
import eu.lanlevik.monolith.stubs.StandInServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PanelFlowsTest {
    /** Job 4: the confirm panel's No and Yes, and the panel closing itself after two idle minutes unless touched. */
    @Test
    fun confirmPanelAndIdleClose() {
        val server = StandInServer(File("stubs/content")).start()
        try {
            RobotHost.prepare()
            Core.prefs.server = server.baseUrl
            Robolectric.buildActivity(KioskActivity::class.java).setup()
            RobotHost.run(500)
            val holder = RobotHost.windows()[Display.DEFAULT_DISPLAY]!!.single { (it as? ViewGroup)?.getChildAt(0)?.id == R.id.root }
            val b = WindowMainBinding.bind((holder as ViewGroup).getChildAt(0))
            val ctx = b.root.context
            b.btnGear.performClick()
            repeat(4) { b.pin.k0.performClick() }
            RobotHost.run(100)
            val m = b.menu
            val c = b.confirm

            m.btnHome.performClick()
            assertEquals(View.GONE, m.root.visibility)
            assertEquals(ctx.getString(R.string.home_confirm), c.confirmText.text.toString())
            assertEquals(ctx.getString(R.string.btn_home_yes), c.btnYes.text.toString())
            c.btnNo.performClick()
            assertEquals(View.VISIBLE, m.root.visibility)
            assertEquals(View.GONE, c.root.visibility)
            m.btnHome.performClick()
            c.btnYes.performClick()
            assertEquals(View.VISIBLE, m.root.visibility)
            assertTrue(Core.log.lines().any { "Тур: стоп и домой" in it })

            m.btnQuit.performClick()
            assertEquals(ctx.getString(R.string.quit_confirm, 15), c.confirmText.text.toString())
            val idle = { ms: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
            idle(MainWindow.OPERATOR_IDLE_MS - 1_000)
            holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
            idle(MainWindow.OPERATOR_IDLE_MS - 1_000)
            assertEquals(View.VISIBLE, c.root.visibility)
            idle(2_000)
            assertEquals(View.GONE, b.operator.visibility)
            assertEquals(View.GONE, c.root.visibility)
        } finally {
            server.stop()
        }
    }
}
