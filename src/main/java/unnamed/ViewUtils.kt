/*
 * Null-tolerant wrappers around ViewCompat calls, plus a corner-rounding helper. Each method
 * returns without effect when the view is null.
 */
package unnamed

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.core.view.ViewCompat

/** Elevation, corner and accessibility settings on views (ViewCompat underneath); null views are skipped. */
object ViewUtils {

    fun setElevation(view: View?, elevation: Float) {
        view?.let { ViewCompat.setElevation(it, elevation) }
    }

    /**
     * A null view reads as elevation 0f, so a missing view cannot be told apart from a flat one.
     */
    fun getElevation(view: View?): Float = view?.let { ViewCompat.getElevation(it) } ?: 0f

    fun setImportantForAccessibility(view: View?, mode: Int) {
        view?.let { ViewCompat.setImportantForAccessibility(it, mode) }
    }

    fun setAccessibilityLiveRegion(view: View?, mode: Int) {
        view?.let { ViewCompat.setAccessibilityLiveRegion(it, mode) }
    }

    /** Marks the view as an accessibility heading; Android has no heading levels, so any level above 0 marks it. */
    fun setAccessibilityHeading(view: View?, level: Int) {
        view?.let { ViewCompat.setAccessibilityHeading(it, level > 0) }
    }

    /** Rounds the view's corners by clipping it to a rounded outline of the given radius in pixels. */
    fun setCornerRadius(view: View?, radius: Float) {
        val target = view ?: return
        // The outline reads the view's width and height when it is requested, so the rounded rect
        // follows later size changes. clipToOutline then makes drawing clip to that rounded shape.
        target.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                outline.setRoundRect(0, 0, v.width, v.height, radius)
            }
        }
        target.clipToOutline = true
    }
}
