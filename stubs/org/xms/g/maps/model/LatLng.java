// Stand-in for the org.xms adapter layer (Huawei/Google maps), not served by any registry: org.xms.g.maps.model.LatLng.
package org.xms.g.maps.model;

/** An immutable point on the map, in degrees of latitude and longitude. */
public final class LatLng {
    private final double latitude;
    private final double longitude;

    /**
     * Keeps both values as given; Google Maps clamps latitude to ±90 and wraps longitude, so 190
     * becomes -170.
     */
    public LatLng(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatLng)) return false;
        LatLng that = (LatLng) other;
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
