/*
 * A full-size cover view that paints an optional background color and poster, swallows all touches
 * and reports on them. Each touch-down increments a counter and opens a gesture. Whether the
 * gesture is copied to the forward callback is decided once, at its down, and its end posts
 * onGestureEnd to the main looper. conceal permanently strips the visuals, after which reveal does
 * nothing. cancelGesture lets the owner close a gesture that will never see its up.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView

/** Cover frame painting an optional color and poster. It consumes every touch,
 *  counts touch-downs and can forward the touches of a gesture to [forward]. */
class RaiseCover(c: Context,
                 private val color: Int?,
                 poster: Pair<Bitmap, ImageView.ScaleType>?,
                 hidden: Boolean = false) : DrawnFrame(c) {

    /** Number of touch-downs seen. */
    var touches = 0
        private set

    /** True between a touch-down and its up or cancel. */
    var gestureOpen = false
        private set

    /** Main-looper handler used to run [onGestureEnd]. */
    private val ui = Handler(Looper.getMainLooper())

    /** Posted to the main looper when a gesture ends (up or cancel). */
    var onGestureEnd: (() -> Unit)? = null

    /** Receives copies of the events of a gesture that began while it was set. */
    var forward: ((MotionEvent) -> Unit)? = null
    private var forwarding = false

    private var picture: ImageView? = null
    private var concealed = false

    init {
        if (poster != null) {
            val iv = ImageView(c)
            iv.scaleType = poster.second
            iv.setImageBitmap(poster.first)
            addView(iv, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            picture = iv
        }
        // A hidden cover keeps its poster invisible and applies no color until reveal is called.
        if (hidden) picture?.visibility = INVISIBLE else reveal()
        // Let this view group run its own draw pass.
        setWillNotDraw(false)
    }

    /** Shows the color and the poster; a no-op once concealed. */
    fun reveal() {
        if (concealed) return
        color?.let(::setBackgroundColor)
        picture?.visibility = VISIBLE
    }

    /** Drops the background and the poster for good. Idempotent. */
    fun conceal() {
        if (concealed) return
        concealed = true
        background = null
        removeAllViews()
        picture = null
        invalidate()
    }

    /** Consumes every touch; forwards the gesture when [forward] was set at its
     *  down, and posts [onGestureEnd] on up or cancel. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            touches++
            gestureOpen = true
            // Forwarding is fixed at the down, so setting forward mid-gesture has no effect until
            // the next down.
            forwarding = forward != null
        }
        if (forwarding) send(event)
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            gestureOpen = false
            forwarding = false
            // The callback is captured now and posted, so it runs after this dispatch returns,
            // even if onGestureEnd is reassigned later.
            val end = onGestureEnd
            if (end != null) ui.post { end() }
        }
        // Returning true for every event keeps the whole gesture here, so views beneath never
        // receive it.
        return true
    }

    /** Ends an open gesture, sending a synthetic cancel to [forward] if the
     *  gesture was being forwarded. */
    fun cancelGesture() {
        if (!gestureOpen) return
        gestureOpen = false
        if (forwarding) {
            val now = SystemClock.uptimeMillis()
            // The synthetic cancel carries coordinates 0,0 and no meta state, and it is recycled
            // right after sending.
            val cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
            send(cancel)
            cancel.recycle()
        }
        forwarding = false
    }

    /** Hands a copy of [e] to [forward]; failures of the receiver are ignored. */
    private fun send(e: MotionEvent) {
        val f = forward ?: return
        // The receiver gets its own copy, which is recycled right after the call, so it must not
        // keep the event. Exceptions it throws are swallowed so touch dispatch carries on.
        val copy = MotionEvent.obtain(e)
        try { f(copy) } catch (t: Throwable) { }
        copy.recycle()
    }
}
