/*
 * Adapts an ActivatableLocationSource to the LocationSource interface of the Huawei map or of the
 * Google map. When the map activates its source, the wrapper activates the app source with a new
 * listener that forwards every Location, unchanged, to the map's listener. When the map
 * deactivates, the app source is deactivated. The app source alone decides when and how often
 * fixes arrive, and the wrappers keep no state of their own.
 */
package unnamed;

import android.location.Location;

/** Turns an ActivatableLocationSource into the Huawei or Google map's LocationSource. */
public final class LocationSourceProvider {
    private LocationSourceProvider() {
    }

    public static com.huawei.hms.maps.LocationSource getHmsLocationSource(final ActivatableLocationSource source) {
        return new com.huawei.hms.maps.LocationSource() {
            @Override
            public void activate(final com.huawei.hms.maps.LocationSource.OnLocationChangedListener listener) {
                // Each activation gets a new forwarding listener, bound to the listener the map
                // passed in that call.
                source.activate(new ActivatableLocationSource.OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                });
            }

            @Override
            public void deactivate() {
                source.deactivate();
            }
        };
    }

    public static com.google.android.gms.maps.LocationSource getGmsLocationSource(final ActivatableLocationSource source) {
        return new com.google.android.gms.maps.LocationSource() {
            @Override
            public void activate(final com.google.android.gms.maps.LocationSource.OnLocationChangedListener listener) {
                source.activate(new ActivatableLocationSource.OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                });
            }

            @Override
            public void deactivate() {
                source.deactivate();
            }
        };
    }
}
