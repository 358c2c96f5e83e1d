/*
 * Holds one stop time of a trip as read from JSON, with field names mapped by JsonName. Every
 * property has a default, so an instance can be built with no arguments.
 */
package unnamed

data class LastStoptime(
        @JsonName("display_name")
        var displayName: String? = "",
        @JsonName("predicted_time")
        var predictedTime: String? = "",
        @JsonName("stop_id")
        var stopId: String? = "",
        @JsonName("position")
        var position: GeoPosition? = GeoPosition(),
        @JsonName("stop_sequence")
        var stopSequence: Int? = 0,
        @JsonName("scheduled_time")
        var scheduledTime: String? = "",
		@JsonName("geofence_radius")
		var geofenceRadius : Double? = 0.0
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LastStoptime) return false

        if (displayName != other.displayName) return false
        if (predictedTime != other.predictedTime) return false
        if (stopId != other.stopId) return false
        if (position != other.position) return false
        if (stopSequence != other.stopSequence) return false
        if (scheduledTime != other.scheduledTime) return false
        // The cast makes this use Double.equals rather than IEEE comparison, so NaN matches NaN
        // and 0.0 differs from -0.0, in line with hashCode.
        if ((geofenceRadius as Any?) != other.geofenceRadius) return false
        return true
    }

    override fun hashCode(): Int {
        // Folds the seven fields with multiplier 31, where a null field adds 0, so objects that
        // are equal by equals get equal hashes.
        var result = displayName?.hashCode() ?: 0
        result = 31 * result + (predictedTime?.hashCode() ?: 0)
        result = 31 * result + (stopId?.hashCode() ?: 0)
        result = 31 * result + (position?.hashCode() ?: 0)
        result = 31 * result + (stopSequence?.hashCode() ?: 0)
        result = 31 * result + (scheduledTime?.hashCode() ?: 0)
        result = 31 * result + (geofenceRadius?.hashCode() ?: 0)
        return result
    }
}
