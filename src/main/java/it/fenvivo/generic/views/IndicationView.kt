/*
 * Abstract frame layout whose subclasses must implement switching an indicating state on or off.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.widget.FrameLayout

abstract class IndicationView (context: Context) : FrameLayout(context) {

    abstract fun setIndicating(indicating: Boolean)
    
}
