/*
 * Data holder for one trip, with its nested route, filled from JSON by field name.
 */
package unnamed

/** A GTFS trip of the transit API (the "trip" of a stop time and the entries of next trips): its route and headsign. */
class Trip3 {
    @JsonName("id")
    var id: Int? = null

    @JsonName("trip_id")
    var tripId: String? = null

    /**
     * headsign and trip_headsign are separate JSON fields, and both are kept.
     */
    @JsonName("headsign")
    var headsign: String? = null

    @JsonName("trip_headsign")
    var tripHeadsign: String? = null

    @JsonName("route")
    var route: Route? = null
}
