/*
 * Forwards the map's idle event to the static handler of the activity given at construction.
 */
package unnamed

import it.fenvivo.generic.activities.SelectOnMapActivity

/** Tells SelectOnMapActivity that its map camera has stopped moving. */
class CameraIdleListener(private val activity: SelectOnMapActivity) : MapController.OnCameraIdleListener {
    override fun onCameraIdle() {
        SelectOnMapActivity.onCameraIdle(activity)
    }
}
