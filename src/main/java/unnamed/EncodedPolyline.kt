/*
 * Gson model; points holds the encoded text exactly as received, and nothing here decodes it.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/** A planner leg's geometry ("legGeometry"): the path as an encoded polyline string. */
class EncodedPolyline {
    @SerializedName("points")
    var points: String? = null
}
