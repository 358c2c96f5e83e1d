/*
 * Receives bottom sheet state and slide updates and ignores both, so the sheet behaves by default.
 */
package it.fenvivo.generic.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class SheetCallback : BottomSheetBehavior.BottomSheetCallback() {

    override fun onStateChanged(bottomSheet: View, newState: Int) {
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }
}
