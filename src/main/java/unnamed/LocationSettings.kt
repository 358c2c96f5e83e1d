/*
 * Holds location settings read by Gson: three frequency values as Doubles and two distance bounds
 * as Ints, each null when absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

class LocationSettings {

    companion object {
    }

    @SerializedName("min_freq")
    val minFreq: Double? = null
    @SerializedName("max_freq")
    val maxFreq : Double? = null
    @SerializedName("send_freq")
    val sendFreq : Double? = null
    @SerializedName("min_dist")
    val minDistance : Int? = null
    @SerializedName("max_dist")
    val maxDistance : Int? = null
}
