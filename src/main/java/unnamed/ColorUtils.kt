/*
 * Example: createColorFilter(red, ColorMode.SRC_IN) tints only the drawable's visible pixels red,
 * keeping its shape and transparency.
 */
package unnamed

import android.graphics.ColorFilter
import androidx.core.graphics.BlendModeColorFilterCompat

/** Colour filters for tinting drawables (AndroidX BlendModeColorFilterCompat under the app's name). */
object ColorUtils {
    /** A filter that blends color over the drawable with mode; null where the platform lacks the mode. */
    @JvmStatic
    fun createColorFilter(color: Int, mode: ColorMode): ColorFilter? {
        return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode)
    }
}
