/*
 * Builder-style tooltip. The setters store options and return the same instance. show() builds a
 * TextView bubble with a rounded background, wraps it in a PopupWindow and places it as a
 * drop-down of the anchor. close() dismisses it. An optional delayed runnable posted on the anchor
 * closes it automatically, and only one popup is held at a time.
 */
package unnamed

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/** A text bubble shown in a popup next to an anchor view: configured with the chained setters, then show() and close(). */
class Tooltip private constructor(private val anchor: View?) {

    /** Where the bubble lines up along the anchor. */
    enum class Alignment { START, CENTER, END }

    /** The side of the anchor the bubble appears on. */
    enum class Side { TOP, BOTTOM }

    private var text: CharSequence? = null
    private var textColor = Color.WHITE
    private var color = Color.BLACK
    private var corner = 0
    private var shadow = false
    private var clickToHide = false
    private var autoHide = false
    private var duration = 0L
    private var alignment = Alignment.CENTER
    private var side = Side.TOP
    /**
     * Padding in the order left, top, right, bottom, as padding() fills it and show() applies it.
     */
    private val padding = intArrayOf(0, 0, 0, 0)
    private var popup: PopupWindow? = null
    /**
     * One shared instance, so close() and a later show() remove exactly the callback that was
     * posted.
     */
    private val hideRunnable = Runnable { close() }

    fun text(text: CharSequence?): Tooltip = apply { this.text = text }

    fun textColor(color: Int): Tooltip = apply { this.textColor = color }

    /** Background colour of the bubble. */
    fun color(color: Int): Tooltip = apply { this.color = color }

    /** Corner radius of the bubble, in pixels. */
    fun corner(radius: Int): Tooltip = apply { this.corner = radius }

    fun withShadow(shadow: Boolean): Tooltip = apply { this.shadow = shadow }

    /** When true, a tap on the bubble closes it. */
    fun clickToHide(clickToHide: Boolean): Tooltip = apply { this.clickToHide = clickToHide }

    /** When true, the bubble closes by itself after duration milliseconds. */
    fun autoHide(autoHide: Boolean, duration: Long): Tooltip = apply {
        this.autoHide = autoHide
        this.duration = duration
    }

    fun align(alignment: Alignment): Tooltip = apply { this.alignment = alignment }

    fun position(side: Side): Tooltip = apply { this.side = side }

    fun padding(left: Int, top: Int, right: Int, bottom: Int): Tooltip = apply {
        padding[0] = left
        padding[1] = top
        padding[2] = right
        padding[3] = bottom
    }

    /** Shows the bubble by the anchor; nothing happens without an anchor or while it is already shown. */
    fun show(): Tooltip {
        val view = anchor ?: return this
        // A second show() while the bubble is visible neither stacks popups nor restarts the
        // timer.
        if (popup?.isShowing == true) return this
        // A fresh view is built on each show, so options changed since the last show take effect.
        val bubble = TextView(view.context)
        bubble.text = text
        bubble.setTextColor(textColor)
        bubble.setPadding(padding[0], padding[1], padding[2], padding[3])
        bubble.background = GradientDrawable().apply {
            setColor(color)
            cornerRadius = corner.toFloat()
        }
        if (clickToHide) {
            bubble.setOnClickListener { close() }
        }
        val window = PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (shadow) {
            // A fixed elevation of 8 pixels lets the platform draw the window shadow.
            window.elevation = 8f
        }
        // Measured with no limits so that its natural size is known before it is placed.
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val xOffset = when (alignment) {
            Alignment.START -> 0
            // For example, an anchor 200 px wide and a bubble 120 px wide give an offset of 40,
            // which centres the bubble.
            Alignment.CENTER -> (view.width - bubble.measuredWidth) / 2
            Alignment.END -> view.width - bubble.measuredWidth
        }
        // A drop-down sits below the anchor; moving it up by both heights puts it above.
        val yOffset = if (side == Side.TOP) -(view.height + bubble.measuredHeight) else 0
        // For TOP, an anchor 48 px high and a bubble 30 px high give y = -78, so the bubble's
        // bottom meets the anchor's top.
        window.showAsDropDown(view, xOffset, yOffset)
        popup = window
        if (autoHide) {
            // Clears any pending close posted earlier, so only this countdown fires.
            view.removeCallbacks(hideRunnable)
            view.postDelayed(hideRunnable, duration)
        }
        return this
    }

    /** Closes the bubble if it is shown. */
    fun close() {
        // Removing the pending close keeps an old timer from dismissing a bubble shown later.
        anchor?.removeCallbacks(hideRunnable)
        popup?.dismiss()
        // Dropping the reference lets the next show() build a new popup.
        popup = null
    }

    /**
     * The entry point is on(view); a null view gives a tooltip whose show() does nothing.
     */
    companion object {
        /** A tooltip anchored to view. */
        fun on(view: View?): Tooltip = Tooltip(view)
    }
}
