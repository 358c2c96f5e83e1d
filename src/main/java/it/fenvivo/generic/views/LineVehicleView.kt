/*
 * Row that inflates a line-vehicle layout and offers setters for its background tint, line text
 * and bus icon, each handing the work to a helper object.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import unnamed.ArrivalTextFormatter
import unnamed.ColorUtils
import unnamed.ColorMode
import unnamed.DrawableLoader

class LineVehicleView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_element_line_vehicle, this, false)
        addView(view)
    }

    fun setTintColor(color: Int, mode: ColorMode) {
        // Tints the existing background drawable in place through a color filter; the background
        // must be non-null.
        findViewById<ConstraintLayout>(R.id.lineBackground).background.setColorFilter(ColorUtils.createColorFilter(color, mode))
    }

    fun setLineText(firstLine: String?, secondLine: String?) {
        // Both nullable parts go straight to the formatter, which builds the text that is shown.
        findViewById<AppCompatTextView>(R.id.lineText).text = ArrivalTextFormatter.format(context, firstLine, secondLine)
    }

    fun setBusIcon(resId: Int) {
        findViewById<AppCompatImageView>(R.id.busIcon).setImageDrawable(DrawableLoader.getDrawable(context, resId))
    }

}
