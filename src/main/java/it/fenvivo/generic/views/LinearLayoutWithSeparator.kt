/*
 * Vertical linear layout that inflates a separator view between consecutively added children.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class LinearLayoutWithSeparator(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /**
     * Only this overload inserts separators; XML inflation uses addView(child, params) and adds
     * none. Three calls give view, separator, view, separator, view.
     */
    override fun addView(child: View?) {
        if (childCount > 0) {
            val separator = LayoutInflater.from(context).inflate(R.layout.layout_element_separator, parent as? ViewGroup, false)
            super.addView(separator)
        }

        super.addView(child)
    }

}
