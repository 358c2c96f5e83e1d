/*
 * Overlay holding an assistant button; a tap hides the button and opens TripAssistantActivity.
 * Touches reach the button only through the container's click listener, which relays to the
 * button's own listener. The gesture callbacks implemented here do nothing.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.content.Intent
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.TripAssistantActivity

class AlertView(context: Context) : FrameLayout(context), GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {

    companion object

    val viewConfiguration: ViewConfiguration = ViewConfiguration.get(context);

    init {

          val mTouchSlop = viewConfiguration.getScaledTouchSlop();

        val view = LayoutInflater.from(context).inflate(R.layout.view_alert, this, false)
        addView(view)
        val detector = GestureDetector(context, this)

        view.findViewById<FloatingActionButton>(R.id.assistantButton).setOnClickListener {
            findViewById<FloatingActionButton>(R.id.assistantButton).hide()
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // Activity; nothing here shows the button again afterwards.
            context.startActivity(Intent(context, TripAssistantActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK})
        }
        // The view takes every touch (see onInterceptTouchEvent), so a tap on it is the button's.
        setOnClickListener { view.findViewById<FloatingActionButton>(R.id.assistantButton).performClick() }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true from the first ACTION_DOWN on means no child, the button included,
        // receives touch events; they all go to this view's onTouchEvent.
        return true
    }


    /**
     * None of the gesture callbacks acts; each reports the event as not consumed.
     */
    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return false
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent?) {
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        return false
    }
}
