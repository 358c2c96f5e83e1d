/*
 * Holds shop coordinates that Gson reads from the JSON keys lat and lng, and converts them to a
 * LatLng.
 */
package unnamed

import com.google.gson.annotations.SerializedName

import org.xms.g.maps.model.LatLng

class ShopCoordinates {

    @SerializedName("lat")
    private var latitude: Double? = null

    @SerializedName("lng")
    private var longitude: Double? = null

    /**
     * Returns null unless both values were present.
     */
    fun toLatLng(): LatLng? {
        return if (latitude != null && longitude != null) {
            LatLng(latitude!!, longitude!!)
        } else {
            null
        }
    }
}
