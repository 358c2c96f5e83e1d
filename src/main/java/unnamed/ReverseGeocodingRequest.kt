/*
 * Background task that looks up the address at one point through GeoUtils and wraps the found
 * addresses in a response under its task tag.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.ReverseGeocodingResponse
import org.xms.g.maps.model.LatLng

/**
 * Reverse geocoding of a map point (task tag "i0aaYt"): the address found there, as a
 * ReverseGeocodingResponse that succeeds when at least one address is found.
 */
class ReverseGeocodingRequest(private val latLng: LatLng, ctx: Context) : LocalBroadcastTask(ctx) {

    override fun getTaskTag(): String = "i0aaYt"

    override fun performRequest(): Response? {
        // If the task no longer holds a context, it returns a null response and no lookup is made.
        val ctx = context ?: return null
        // An empty search string is passed together with the point, and the result goes straight
        // into ReverseGeocodingResponse.
        return ReverseGeocodingResponse(GeoUtils.searchAddress("", latLng, ctx))
    }
}
