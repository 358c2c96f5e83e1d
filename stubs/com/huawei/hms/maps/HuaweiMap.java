// Stand-in for Huawei Mobile Services maps (com.huawei.hms.maps), not served by any registry: the HuaweiMap listener types.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;

/** Only the listener interfaces the app hands to a Huawei map; no Huawei map is created in this build. */
public final class HuaweiMap {
    private HuaweiMap() {
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
