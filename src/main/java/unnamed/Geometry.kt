/*
 * Gson model of a place's geometry; its viewport can be turned into map bounds.
 */
package unnamed

import org.xms.g.maps.model.LatLngBounds

/** The geometry of a place result: its location and the viewport that frames it. */
class Geometry {
    @JsonName("location")
    var location: ShopCoordinates? = null

    @JsonName("viewport")
    var viewport: Viewport? = null

    class Viewport {
        @JsonName("northeast")
        var northeast: ShopCoordinates? = null

        @JsonName("southwest")
        var southwest: ShopCoordinates? = null

        /** The viewport as map bounds; null when a corner is missing. */
        fun toLatLngBounds(): LatLngBounds? {
            // LatLngBounds takes the southwest corner first, then the northeast; a missing corner,
            // or one that converts to null, gives null instead of partial bounds.
            val sw = southwest?.toLatLng() ?: return null
            val ne = northeast?.toLatLng() ?: return null
            return LatLngBounds(sw, ne)
        }
    }
}
