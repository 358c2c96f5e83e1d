/*
 * Frame layout that reports the touch events passing through its interception step to a listener
 * but never intercepts them, so children such as a map still receive every gesture.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class MapInterceptorLayout(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {

    private var touchListener: OnTouchListener? = null

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        touchListener?.onTouch(this, ev)
        return false
    }

    fun setOnInterceptedTouchEvent(listener: OnTouchListener) {
        touchListener = listener
    }

}
