/*
 * Adapts one MapController.LongClickListener to the Huawei or the Google map's long-click
 * interface. Each SDK's LatLng is turned into the xms LatLng before it is passed on. Both adapters
 * behave the same; only the source coordinate type differs.
 */
package unnamed;

import com.google.android.gms.maps.GoogleMap;
import com.huawei.hms.maps.HuaweiMap;

import org.xms.g.maps.model.LatLng;

/** Turns a MapController.LongClickListener into the Huawei or Google map's long-click listener. */
public final class MapLongClickHelper {
    private MapLongClickHelper() {
    }

    public static HuaweiMap.OnMapLongClickListener forHuawei(final MapController.LongClickListener listener) {
        return new HuaweiMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(com.huawei.hms.maps.model.LatLng latLng) {
                // A null point is passed on as null. Otherwise latitude and longitude are copied
                // into a new xms LatLng, and the Google adapter below does the same.
                listener.onMapLongClick(latLng == null ? null : new LatLng(latLng.latitude, latLng.longitude));
            }
        };
    }

    public static GoogleMap.OnMapLongClickListener forGoogle(final MapController.LongClickListener listener) {
        return new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(com.google.android.gms.maps.model.LatLng latLng) {
                listener.onMapLongClick(latLng == null ? null : new LatLng(latLng.latitude, latLng.longitude));
            }
        };
    }
}
