/*
 * A header view with a title and subtitle, both filled from XML attributes when present. The
 * layout is inflated inside applyAttributes, which init calls once, so the text views exist only
 * after that call.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R

class TrackerFromHomeHeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    companion object {}

    init {
        applyAttributes(attrs)
    }

    private fun setTitle(title: String) {
        findViewById<AppCompatTextView>(R.id.title).text = title
    }

    private fun setSubtitle(subtitle: String) {
        findViewById<AppCompatTextView>(R.id.subtitle).text = subtitle
    }

    /**
     * Each call inflates and adds a new header layout, while findViewById returns the first
     * matching view.
     */
    fun applyAttributes(attrs: AttributeSet?) {
        addView(LayoutInflater.from(context).inflate(R.layout.view_tracker_from_home_header, this, false))

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TrackerFromHomeHeaderView, 0, 0)

        // attribute indices: 0 = subtitle, 1 = title
        if (typedArray.hasValue(1)) {
            findViewById<AppCompatTextView>(R.id.title).text = typedArray.getText(1)
        }

        if (typedArray.hasValue(0)) {
            findViewById<AppCompatTextView>(R.id.subtitle).text = typedArray.getText(typedArray.getIndex(0))
        }

        // The TypedArray must be recycled after reading; it is returned to a shared pool and must
        // not be used afterwards.
        typedArray.recycle()
    }
}
