/*
 * Data holder for one stop-time row, filled from JSON by field name.
 */
package unnamed

/** A simple stop time of the transit API (stop, trip, scheduled and realtime arrival), as the simple stop times list gives it. */
class StopTime3 {
    @JsonName("stop_id")
    var stopId: Long? = null

    @JsonName("stop_name")
    var stopName: String? = null

    @JsonName("trip_id")
    var tripId: Int? = null

    @JsonName("headsign")
    var headsign: String? = null

    /**
     * Both arrivals are kept as the raw JSON strings, unparsed.
     */
    @JsonName("scheduled_arrival")
    var scheduledArrival: String? = null

    @JsonName("realtime_arrival")
    var realtimeArrival: String? = null
}
