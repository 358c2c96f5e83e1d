/*
 * Map marker label whose background is tinted with a bus color given as an int or as a hex string.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import it.fenvivo.generic.R
import unnamed.ColorMode
import unnamed.ColorUtils

class BusOnMapView(context: Context) : FrameLayout(context) {

    fun setLabelColor(color: Int) {
        findViewById<ConstraintLayout>(R.id.labelLayout).background.setColorFilter(
            ColorUtils.createColorFilter(
                color,
                ColorMode.LIGHTEN
            )
        )
    }

    fun setLabelColor(colorCode: String) {
        // A missing leading "#" is added, so "FF0000" and "#FF0000" both parse to red; text
        // parseColor cannot read makes it throw.
        setLabelColor(Color.parseColor(
            if (!colorCode.startsWith("#")) "#$colorCode" else colorCode
        ))
    }

    init {
        addView(LayoutInflater.from(context).inflate(R.layout.view_bus_on_map_label, this, false))
    }
}
