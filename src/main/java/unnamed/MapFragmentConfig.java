/*
 * Holds a map's starting camera and my-location flag as a fluent builder, and round-trips them
 * through a Bundle. toBundle writes the camera keys only when a camera is set. fromBundle restores
 * a camera only when camera_lat is present, so an unset camera stays null after the round trip.
 */
package unnamed;

import android.os.Bundle;

import org.xms.g.maps.model.LatLng;

/** How a BottomSheetFragment's map starts (the xms map options): first camera and my-location layer. */
public class MapFragmentConfig {
    private CameraPosition camera;
    private boolean myLocationEnabled;

    /** The camera the map starts with. */
    public MapFragmentConfig zoom(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public MapFragmentConfig enableMyLocation(boolean enabled) {
        this.myLocationEnabled = enabled;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Example: a camera at 45.0, 9.0 with zoom 12 gives camera_lat 45.0, camera_lng 9.0 and
     * camera_zoom 12.0, plus my_location.
     */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (camera != null) {
            bundle.putDouble("camera_lat", camera.getTarget().getLatitude());
            bundle.putDouble("camera_lng", camera.getTarget().getLongitude());
            bundle.putFloat("camera_zoom", camera.getZoom());
        }
        bundle.putBoolean("my_location", myLocationEnabled);
        return bundle;
    }

    static MapFragmentConfig fromBundle(Bundle bundle) {
        MapFragmentConfig config = new MapFragmentConfig();
        // A null bundle gives the defaults: no camera and my-location off.
        if (bundle == null) return config;
        if (bundle.containsKey("camera_lat")) {
            config.zoom(CameraPosition.fromLatLngZoom(
                    new LatLng(bundle.getDouble("camera_lat"), bundle.getDouble("camera_lng")),
                    bundle.getFloat("camera_zoom")));
        }
        // getBoolean yields false when my_location is absent.
        config.enableMyLocation(bundle.getBoolean("my_location"));
        return config;
    }
}
