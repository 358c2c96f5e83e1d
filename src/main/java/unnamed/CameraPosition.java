/*
 * An immutable pair of map target and zoom. fromLatLngZoom does the same as the constructor, and
 * toString gives a readable form for logs.
 */
package unnamed;

import org.xms.g.maps.model.LatLng;

/** Where the map camera looks: the target point and the zoom level (the xms CameraPosition). */
public final class CameraPosition {
    private final LatLng target;
    private final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return "camera " + target + " zoom " + zoom;
    }
}
