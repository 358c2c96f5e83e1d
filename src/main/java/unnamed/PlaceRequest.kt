package unnamed

import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.huawei.hms.site.api.model.DetailSearchRequest

/** Asks the places service for one place's position, viewport and address, by place id. */
class PlaceRequest(val placeId: String) {
    /** The request in Google Places' terms. */
    fun getGms(): FetchPlaceRequest =
        FetchPlaceRequest.newInstance(placeId, listOf(Place.Field.LOCATION, Place.Field.VIEWPORT, Place.Field.FORMATTED_ADDRESS))

    /** The request in Huawei site search's terms. */
    fun getHms(): DetailSearchRequest = DetailSearchRequest().apply { siteId = placeId }
}
