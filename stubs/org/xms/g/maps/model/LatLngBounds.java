// Stand-in for the org.xms adapter layer (Huawei/Google maps), not served by any registry: org.xms.g.maps.model.LatLngBounds.
package org.xms.g.maps.model;

/** A latitude/longitude rectangle given by its south-west and north-east corners. */
public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    /**
     * Takes the corners as given; Google Maps' LatLngBounds throws for a null corner or a
     * south-west latitude above the north-east one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    /** Midpoint of the rectangle; the longitude is taken across the antimeridian when the box spans it. */
    public LatLng getCenter() {
        double lat = (southwest.getLatitude() + northeast.getLatitude()) / 2.0;
        double west = southwest.getLongitude();
        double east = northeast.getLongitude();
        double lng = west <= east ? (west + east) / 2.0 : (west + east + 360.0) / 2.0;
        if (lng > 180.0) lng -= 360.0;
        return new LatLng(lat, lng);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatLngBounds)) return false;
        LatLngBounds that = (LatLngBounds) other;
        return southwest.equals(that.southwest) && northeast.equals(that.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    /** Collects points and builds the smallest bounds that hold them all. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            double lng = point.getLongitude();
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                // widen towards the side that makes the box smaller
                if (((west - lng + 360.0) % 360.0) < ((lng - east + 360.0) % 360.0)) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        private boolean containsLongitude(double lng) {
            return west <= east ? (west <= lng && lng <= east) : (west <= lng || lng <= east);
        }

        /** Throws IllegalStateException when no point was included, as the map library does. */
        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
