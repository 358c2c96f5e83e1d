package unnamed

/** The position of a stop in the tracking API's last stop time: latitude and longitude. */
data class GeoPosition(
    @JsonName("lat")
    var lat: Double? = 0.0,
    @JsonName("lng")
    var lng: Double? = 0.0
)
