/*
 * Each change is an object whose resolve works out the final camera only when the change is
 * applied, against the map it is applied to. A fixed target and zoom need nothing from the map.
 * Keeping the zoom reads the map's current zoom at that moment, and fitting bounds reads its
 * current size.
 */
package unnamed;

import org.xms.g.maps.model.LatLng;
import org.xms.g.maps.model.LatLngBounds;

/** Makes camera changes (the xms CameraUpdateFactory). */
public final class CameraUpdates {
    private CameraUpdates() {
    }

    /** Moves the target, keeping the zoom. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(MapController map) {
                // The zoom is read when the update is applied, not when it is made: an update made
                // at zoom 12 and applied after zooming to 15 keeps 15.
                return CameraPosition.fromLatLngZoom(latLng, map.getCameraPosition().getZoom());
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(MapController map) {
                return CameraPosition.fromLatLngZoom(latLng, zoom);
            }
        };
    }

    /** Shows the bounds whole, padding pixels in from each edge; throws while the map view has no size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(MapController map) {
                // Before layout the view is 0 by 0, and no bounds can be fitted into it.
                if (map.getWidth() == 0 || map.getHeight() == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                            + "Most likely, layout has not yet occured for the map view.");
                }
                return map.fitBounds(bounds, map.getWidth(), map.getHeight(), padding);
            }
        };
    }

    /** As newLatLngBounds(bounds, padding), for a map of the given size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition resolve(MapController map) {
                // There is no size check: the given width and height are used instead of the
                // view's, so this works before layout.
                return map.fitBounds(bounds, width, height, padding);
            }
        };
    }
}
