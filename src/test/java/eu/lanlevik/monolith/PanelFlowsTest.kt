/*
 * Drives the operator panel's confirm dialog and its idle timeout in one test. The view binding is
 * attached to the main window's first child, and the menu is opened before any click. After each
 * click the menu and confirm sub-views are checked: the confirm panel replaces the menu, No
 * returns to the menu, and Yes runs the action and returns to the menu. Virtual time is then
 * advanced around MainWindow.OPERATOR_IDLE_MS to show that a touch restarts the idle countdown.
 */
package eu.lanlevik.monolith

import android.view.MotionEvent
import android.view.View
import eu.lanlevik.monolith.AppSteps.advanceClock
import eu.lanlevik.monolith.databinding.WindowMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PanelFlowsTest {
    /** The confirm panel's No and Yes, and the panel closing itself after two idle minutes unless touched. */
    @Test
    fun confirmPanelAndIdleClose() = AppSteps.withServer { server ->
        AppSteps.startApp(server.baseUrl)
        val holder = AppSteps.mainWindow()
        val b = WindowMainBinding.bind(holder.getChildAt(0))
        val ctx = b.root.context
        AppSteps.openOperatorMenu()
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
        assertTrue(AppSteps.logContains("Тур: стоп и домой"))

        m.btnQuit.performClick()
        assertEquals(ctx.getString(R.string.quit_confirm, 15), c.confirmText.text.toString())
        // One second short of the limit, then a touch. If the touch did not restart the timer, the
        // next advance would pass the limit and close the panel before the check that it is still
        // visible.
        advanceClock(MainWindow.OPERATOR_IDLE_MS - 1_000)
        holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        advanceClock(MainWindow.OPERATOR_IDLE_MS - 1_000)
        assertEquals(View.VISIBLE, c.root.visibility)
        // Two more seconds put the clock one second past OPERATOR_IDLE_MS since the touch, so the
        // whole operator layer is hidden, confirm panel included.
        advanceClock(2_000)
        assertEquals(View.GONE, b.operator.visibility)
        assertEquals(View.GONE, c.root.visibility)
    }
}
