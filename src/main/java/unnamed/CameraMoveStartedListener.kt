/*
 * Forwards the map's move-start event to the activity's static handler; the reason code is not
 * passed on.
 */
package unnamed

import it.fenvivo.generic.activities.SelectOnMapActivity

/** Tells SelectOnMapActivity that its map camera has started moving. */
class CameraMoveStartedListener(private val activity: SelectOnMapActivity) : MapController.OnCameraMoveStartedListener {
    override fun onCameraMoveStarted(reason: Int) {
        SelectOnMapActivity.onCameraMoveStarted(activity)
    }
}
