// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.model.CoordinateBounds.
package com.huawei.hms.site.api.model;

/** A rectangle given by its north-east and south-west corners. */
public class CoordinateBounds {
    private final Coordinate northeast;
    private final Coordinate southwest;

    public CoordinateBounds(Coordinate northeast, Coordinate southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public Coordinate getNortheast() {
        return northeast;
    }

    public Coordinate getSouthwest() {
        return southwest;
    }
}
