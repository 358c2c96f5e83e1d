/*
 * Gson maps JSON position records onto this class; every field is nullable and defaults to zero or
 * empty when absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class CurrentPosition(
    @field:SerializedName("lng")
    val lng: Double? = 0.0,
    @field:SerializedName("last_update_time")
    val lastUpdateTime: String? = "",
    @field:SerializedName("lat")
    val lat: Double? = 0.0,
    @field:SerializedName("seconds_from_last_update")
    val secondsFromLastUpdate: Int? = 0
)
