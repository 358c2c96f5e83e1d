/*
 * Wraps an app-level info-window click listener in the click-listener type of the Huawei map or of
 * the Google map. Both wrappers work the same way. A null marker reaches the listener as null.
 * Otherwise the platform marker's position, title, snippet and tag are copied into a new
 * MapMarker, and the listener receives that copy. The copy sits on a fresh MapController, so it is
 * never one of the markers the app placed on its own map; only the copied values and the tag tie
 * it back to the marker that was clicked.
 */
package unnamed;

import com.google.android.gms.maps.GoogleMap;
import com.huawei.hms.maps.HuaweiMap;

import org.xms.g.maps.model.LatLng;
import org.xms.g.maps.model.MarkerOptions;

/** Turns a MapController.InfoWindowClickListener into the Huawei or Google map's info-window click listener. */
public final class InfoWindowHelper {
    private InfoWindowHelper() {
    }

    public static HuaweiMap.OnInfoWindowClickListener forHuawei(final MapController.InfoWindowClickListener listener) {
        return new HuaweiMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.huawei.hms.maps.model.Marker marker) {
                // Null is passed on unchanged, so the listener has to accept a null marker.
                if (marker == null) {
                    listener.onInfoWindowClick(null);
                    return;
                }
                com.huawei.hms.maps.model.LatLng p = marker.getPosition();
                listener.onInfoWindowClick(copy(p == null ? null : new LatLng(p.latitude, p.longitude),
                        marker.getTitle(), marker.getSnippet(), marker.getTag()));
            }
        };
    }

    public static GoogleMap.OnInfoWindowClickListener forGoogle(final MapController.InfoWindowClickListener listener) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                if (marker == null) {
                    listener.onInfoWindowClick(null);
                    return;
                }
                com.google.android.gms.maps.model.LatLng p = marker.getPosition();
                listener.onInfoWindowClick(copy(p == null ? null : new LatLng(p.latitude, p.longitude),
                        marker.getTitle(), marker.getSnippet(), marker.getTag()));
            }
        };
    }

    /** The platform marker as the app's MapMarker (on a map of its own), with its texts and tag. */
    private static MapMarker copy(LatLng position, String title, String snippet, Object tag) {
        // Every click builds a new map without a view; nothing on the app's own map changes.
        MapMarker copy = new MapController(null).addMarker(new MarkerOptions().position(position).title(title).snippet(snippet));
        copy.setTag(tag);
        return copy;
    }
}
