package unnamed

/**
 * Every field is nullable with a default, so missing JSON keys fall back to zero or an empty
 * string.
 */
data class CurrentPosition(
    @field:f90("lng")
    val lng: Double? = 0.0,
    @field:f90("last_update_time")
    val lastUpdateTime: String? = "",
    @field:f90("lat")
    val lat: Double? = 0.0,
    @field:f90("seconds_from_last_update")
    val secondsFromLastUpdate: Int? = 0
)
