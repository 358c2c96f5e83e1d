// Stand-in for Huawei Mobile Services maps (com.huawei.hms.maps), not served by any registry: com.huawei.hms.maps.LocationSource.
package com.huawei.hms.maps;

import android.location.Location;

/** Feeds the map's my-location layer: activate hands over a listener, deactivate stops the feed. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
