/*
 * Gson model of a leg's end point; every field stays null when its key is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/** A planner leg's start or end place ("from"/"to" of a planner leg): name, coordinates and, at a stop, its id and code. */
class GeoPoint {
    @SerializedName("name")
    var name: String? = null
    @SerializedName("lat")
    var lat: Double? = null
    @SerializedName("lon")
    var lon: Double? = null
    @SerializedName("stopId")
    var stopId: String? = null
    /**
     * The property is named code, but its JSON key is stopCode; Gson skips the transient icon
     * field below when reading and when writing.
     */
    @SerializedName("stopCode")
    var code: String? = null
    /** Drawable shown in this point's map info window; none unless a screen sets one (not part of the JSON). */
    @Transient
    var iconResource: Int? = null
}
