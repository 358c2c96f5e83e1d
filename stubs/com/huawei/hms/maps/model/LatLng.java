// Stand-in for Huawei Mobile Services maps (com.huawei.hms.maps), not served by any registry: com.huawei.hms.maps.model.LatLng.
package com.huawei.hms.maps.model;

/** A point in degrees, as the Huawei map reports it. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
