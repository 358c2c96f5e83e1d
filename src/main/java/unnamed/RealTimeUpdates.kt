/*
 * Maps nullable fields by JsonName from the position and label keys. Every VehiclePosition field
 * is also nullable, so keys missing from an answer stay null.
 */
package unnamed

/** The realtime update of a trip: where its vehicle was last seen, with delay and time of that position. */
class RealTimeUpdates {
    @JsonName("position")
    var position: VehiclePosition? = null

    @JsonName("label")
    var label: String? = null

    class VehiclePosition {
        @JsonName("latitude")
        var latitude: Double? = null

        @JsonName("longitude")
        var longitude: Double? = null

        @JsonName("delay")
        var delay: Int? = null

        @JsonName("time")
        var time: String? = null
    }
}
