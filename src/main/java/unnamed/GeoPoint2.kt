/*
 * Gson model; the longitude comes from the key lng, not lon.
 */
package unnamed

/** The "point" of a ticketing stop: latitude and longitude. */
class GeoPoint2 {
    @JsonName("lat")
    var lat: Double? = null

    @JsonName("lng")
    var lng: Double? = null
}
