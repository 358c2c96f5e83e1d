package it.fenvivo.generic.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R

class WalkIndicationView(context: Context) : IndicationView(context) {

    /**
     * A null parent drops the root's layout params from the XML.
     */
    init {
        this.addView(LayoutInflater.from(context)
            .inflate(R.layout.view_walk_indication, null))
    }

    /**
     * GONE also frees the icon's space, not just hides it.
     */
    override fun setIndicating(indicating: Boolean) {
        findViewById<AppCompatImageView>(R.id.indicatorIcon).visibility =
            if (indicating) View.VISIBLE else View.GONE
    }

    /**
     * Set the walk duration which will be showed in the view
     * @param duration the walk duration already formatted
     */
    fun setWalkDuration(duration: String) {
        // The duration comes in already formatted and is inserted as the string's only format
        // argument.
        findViewById<AppCompatTextView>(R.id.walkDuration).text =
            context.getString(R.string.walk_duration_format, duration)
    }
}
