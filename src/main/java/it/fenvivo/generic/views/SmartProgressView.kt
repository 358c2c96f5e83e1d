/*
 * Shows a loading indicator only once a load has lasted a short delay, then keeps it visible for a
 * minimum time so it does not flicker. show() posts a delayed fade-in, and hide() either cancels
 * that pending show, hides at once, or defers the fade-out until the minimum visible time has
 * passed. The timestamp and the three scheduled/requested flags hold the state that show(), hide()
 * and the two posted runnables share. Attaching or detaching the view drops any pending callbacks.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import unnamed.UiHelper

class SmartProgressView(context: Context, isLoadingCentered: Boolean) : FrameLayout(context)
{
    /**
     * Picks which layout is inflated; it is set from the constructor argument before
     * inflateLayout() runs.
     */
    private var centered = true
    private val hideRunnable = Runnable { hideNow() }
    private val showRunnable = Runnable { showNow() }

    /**
     * Time the fade-in started, or -1 when the view is not currently counted as shown; hide() uses
     * it to decide whether to wait.
     */
    private var shownAtMillis = -1L
    private var hideScheduled = false
    private var showScheduled = false
    /**
     * Set by hide() and cleared by show(); showNow() checks it so a show that fires after a hide
     * request stays hidden.
     */
    private var hideRequested = false

    companion object
    {
        // Both values are in milliseconds: the wait before fading in, and the shortest time the
        // view stays up once faded in.
        const val SHOW_DELAY_MS = 250
        const val MIN_VISIBLE_MS = 500
    }

    init
    {
        this.centered = isLoadingCentered
        inflateLayout()
    }

    private fun inflateLayout()
    {
        val layout = if (centered) R.layout.item_progresscentered else R.layout.item_progressbottom
        addView(LayoutInflater.from(context).inflate(layout, this, false))
    }

    private fun showNow()
    {
        showScheduled = false
        if (!hideRequested)
        {
            shownAtMillis = System.currentTimeMillis()
            UiHelper.fadeView(this, true, context)
        }
    }

    private fun hideNow()
    {
        hideScheduled = false
        shownAtMillis = -1L
        UiHelper.fadeView(this, false, context)
    }

    /**
     * Removes both posted runnables and resets the flags, so nothing queued before an attach or
     * detach can fire later.
     */
    private fun cancelPending()
    {
        removeCallbacks(hideRunnable)
        removeCallbacks(showRunnable)
        hideScheduled = false
        showScheduled = false
    }

    /**
     * Sets the optional message (0 keeps the current text) and schedules the fade-in after
     * SHOW_DELAY_MS. Repeated calls while a show is pending do not post a second runnable.
     * Resetting shownAtMillis means a hide() before showNow() runs takes the immediate branch.
     */
    @Synchronized
    fun show(@StringRes messageRes: Int)
    {
        if (messageRes != 0)
        {
            findViewById<AppCompatTextView>(R.id.loadingtext)?.setText(messageRes)
        }

        shownAtMillis = -1L
        hideRequested = false

        // Prevent old hides from canceling a new show
        removeCallbacks(hideRunnable)
        hideScheduled = false

        if (!showScheduled)
        {
            postDelayed(showRunnable, SHOW_DELAY_MS.toLong())
            showScheduled = true
        }
    }

    /**
     * Cancels any pending show, then decides between hiding now and deferring. For example, if the
     * view was shown at t=1000 and hide() is called at t=1200, only 200 ms have passed, so
     * hideRunnable is posted with a 300 ms delay. If the view was never shown (-1) or has been up
     * for 500 ms or more, visibility becomes GONE directly.
     */
    @Synchronized
    fun hide()
    {
        hideRequested = true

        // Prevent delayed show from displaying after hide request
        removeCallbacks(showRunnable)
        showScheduled = false

        val now = System.currentTimeMillis()
        val shown = shownAtMillis

        if (shown != -1L && now - shown < MIN_VISIBLE_MS)
        {
            if (!hideScheduled)
            {
                postDelayed(
                    hideRunnable,
                    (MIN_VISIBLE_MS - (now - shown))
                )
                hideScheduled = true
            }
        } else
        {
            visibility = GONE
        }
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        cancelPending()
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()
        cancelPending()
    }
}
