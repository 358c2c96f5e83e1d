/*
 * Wraps MapFragmentCallbacks in a Google OnMapReadyCallback, so the map-ready event reaches the
 * app with the app's own map type.
 */
package unnamed;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/** Turns a MapFragmentCallbacks into the Google map's OnMapReadyCallback. */
public final class MapCallbackFactory {
    private MapCallbackFactory() {
    }

    /**
     * A real GoogleMap needs Play services, which this build has not, so none reaches the app: the map
     * handed on is the app's own MapController, without a view.
     */
    public static OnMapReadyCallback create(final MapFragmentCallbacks callbacks) {
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The GoogleMap argument is ignored; the new controller reports width and height 0
                // and uses density 1 for its tile size.
                callbacks.onMapReady(new MapController(null));
            }
        };
    }
}
