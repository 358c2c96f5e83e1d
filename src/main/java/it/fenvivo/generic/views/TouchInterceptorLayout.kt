package it.fenvivo.generic.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Simple [FrameLayout] which allows registering an [View.OnTouchListener]
 * which is forcefully called every time whether the event is catched by a view behind
 */
class TouchInterceptorLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    /**
     * While null, events pass to children unobserved.
     */
    private var touchListener: OnTouchListener? = null

    /**
     * The listener sees each event on its way down. Its return value is ignored, and returning
     * false lets children still receive the gesture.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        touchListener?.onTouch(this, ev)
        return false
    }

    fun setOnInterceptedTouchEvent(listener: OnTouchListener) {
        touchListener = listener
    }
}
