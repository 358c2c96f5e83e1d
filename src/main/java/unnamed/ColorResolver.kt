/*
 * Turns an optional color string into a color int. A null or empty string falls back to a color
 * resource, and a "#" is added in front when the string has none, so "FF0000" is read as
 * "#FF0000".
 */
package unnamed

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import it.fenvivo.generic.R

class ColorResolver() {
    companion object {
        fun parseColor(ctx: Context, colorString: String?, defaultColor: Int= R.color.primaryColor):Int {
            return if (colorString == null || colorString.isEmpty()) {
                ContextCompat.getColor(ctx, defaultColor)
            } else {
                if (colorString.contains("#"))
                        Color.parseColor(colorString)
                    else
                        Color.parseColor("#$colorString")
            }
        }
    }
}
