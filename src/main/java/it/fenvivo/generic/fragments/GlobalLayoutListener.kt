/*
 * Runs the fragment's map padding update after a global layout pass, when view sizes are known. On
 * API 16 and above it then unregisters itself, so later layouts don't repeat the update.
 */
package it.fenvivo.generic.fragments

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

class GlobalLayoutListener(

        private val view: View,
        
        private val fragment: TripAssistantFragment) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)

        synchronized(fragment) { fragment.updateMapPadding() }
    }
}
