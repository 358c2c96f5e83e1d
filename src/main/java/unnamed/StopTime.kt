/*
 * JSON-mapped record of a stop, with fields named through @JsonName, ordered by selectionTime and
 * compared for equality by stopId alone.
 */
package unnamed

class StopTime : Comparable<StopTime> {
    override fun compareTo(other: StopTime): Int {
        // Ordering uses selectionTime only, and unset times are 0, so they sort first; two stops
        // with the same time compare as 0 even when their stopIds differ.
        return selectionTime.compareTo(other.selectionTime)

    }

    @JsonName("id")
    var identifier : Int?=null

    @JsonName("name")
    var stopName : String?=null

    @JsonName("stop_id")
    var stopId : String? = null

    @JsonName("desc")
    var description : String? = null

    @JsonName("point")
    var location: GeoPoint2? = null

    @JsonName("route")
    var route: Route? = null

    @JsonName("location_type")
    private var locationType: String? = null

    @JsonName("stop_sequence")
    var stopSequence: Int? = null

    @JsonName("dist_from_previous_stop")
    var distanceFromPreviousStop: Double? = null

    @JsonName("dist_from_departure")
    var distanceFromDeparture: Double? = null


    @JsonName("selection_time")
     var selectionTime : Long = 0

    override fun equals(other: Any?): Boolean {
        // Two stop times are equal when their stopIds match, including when both are null.
        return (other as? StopTime) != null && other.stopId == this.stopId
    }

    override fun hashCode(): Int {
        // A constant hash keeps stop times with equal stopIds at equal hashes, as the equals
        // contract requires.
        return 1
    }

}
