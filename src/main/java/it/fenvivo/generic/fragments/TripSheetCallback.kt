/*
 * Keeps TripDetailFragment's trip card and map padding aligned with its bottom sheet. It refits
 * the camera to routeBounds when the sheet collapses, or hides without a rail touch, reading and
 * writing the fragment's shared sheet fields.
 */
package it.fenvivo.generic.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import it.fenvivo.generic.R
import org.xms.g.maps.model.LatLngBounds
import unnamed.*

class TripSheetCallback(private val tripDetail: TripDetailFragment) : BottomSheetBehavior.BottomSheetCallback() {

    // The card follows the sheet but never goes below maxSheetY. Padding is frameHeight minus y,
    // capped at frameHeight minus minSheetY.
    override fun onSlide(bottomSheet: View, slideOffset: Float) {

        Logger.d("HomeFragment", "SlideOffset: $slideOffset")

        var y = bottomSheet.y
        Logger.d("HomeFragment", "BottomSheetPosition: $y")
        if (y >= tripDetail.maxSheetY)
            y = tripDetail.maxSheetY

        tripDetail.view?.findViewById<ConstraintLayout>(R.id.trip_card)?.y = y


        if (y < tripDetail.minSheetY) {
            tripDetail.map?.setPadding(0, 0, 0, tripDetail.frameHeight - tripDetail.minSheetY.toInt())
            tripDetail.view?.findViewById<View>(R.id.sheet_anchor)?.y = tripDetail.maxSheetY
        } else {

            tripDetail.map?.setPadding(0, 0, 0, tripDetail.frameHeight - y.toInt())
            tripDetail.view?.findViewById<View>(R.id.sheet_anchor)?.y = tripDetail.maxSheetY

        }

    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {

        // Collapsing always refits. Hiding refits only without a rail touch. Any other state
        // clears userTouched.
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {

            tripDetail.userTouched = false

            tripDetail.routeBounds?.let { applyBounds(it) }

        } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {

            if (!tripDetail.userTouched) {
                tripDetail.routeBounds?.let { applyBounds(it) }
            }
        } else {

            tripDetail.userTouched = false
        }
    }

    private fun applyBounds(bounds: LatLngBounds) {
        try {
            // Animates over 400 ms with 80 px padding, and ignores any Throwable.
            tripDetail.map?.animateCamera(CameraUpdates.newLatLngBounds(bounds, 80), 400, null)
        } catch (e: Throwable) {
        }
    }
}
