/*
 * Defines the map-ready callback a screen implements in two forms: one taking the app's
 * MapController, and one giving the Google map an OnMapReadyCallback.
 */
package unnamed;

import com.google.android.gms.maps.OnMapReadyCallback;

/** What a screen with a map implements (the xms OnMapReadyCallback): it gets the map once it is ready. */
public interface MapFragmentCallbacks {
    void onMapReady(MapController map);

    /** The same callback in the Google map's terms (MapCallbackFactory.create). */
    OnMapReadyCallback getMapReadyCallback();
}
