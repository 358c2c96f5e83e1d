package unnamed

import org.xms.g.maps.model.LatLng

class ShopCoordinates {

    @f90("lat")
    private var latitude: Double? = null

    @f90("lng")
    private var longitude: Double? = null

    /**
     * Returns a position only when both fields were present; a missing coordinate yields null
     * rather than a point at zero.
     */
    fun toLatLng(): LatLng? {
        return if (latitude != null && longitude != null) {
            LatLng(latitude!!, longitude!!)
        } else {
            null
        }
    }
}
