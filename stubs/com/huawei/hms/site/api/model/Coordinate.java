// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.model.Coordinate.
package com.huawei.hms.site.api.model;

/** A point in degrees. */
public class Coordinate {
    private final double lat;
    private final double lng;

    public Coordinate(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
