/*
 * Indication row for a single stop that inflates its layout into itself. Callers set the bus
 * label, its icon and whether the indicator image shows.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R
import unnamed.DrawableLoader

class BusIndicationView(context: Context) : IndicationView(context) {

    override fun setIndicating(isIndicating: Boolean) {
        // GONE rather than INVISIBLE, so the hidden indicator takes no space.
        findViewById<AppCompatImageView>(R.id.indicatorImage).visibility = if (isIndicating) VISIBLE else GONE
    }

    fun setBus(bus: String) {
        findViewById<AppCompatTextView>(R.id.busText).setText(bus)
    }

    fun setBusIcon(icon: Int) {
        findViewById<AppCompatImageView>(R.id.busIconImage).setImageDrawable(
            DrawableLoader.getDrawable(
                context,
                icon
            )
        )
    }

    init {
        addView(
            LayoutInflater.from(context).inflate(
                R.layout.view_indication_1_stop, this, false
            )
        )
    }
}
