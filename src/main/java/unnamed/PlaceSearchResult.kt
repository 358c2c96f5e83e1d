package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Fields are filled from JSON by name through the SerializedName keys; all default to null when a key is
 * absent.
 */
class PlaceSearchResult {

    @SerializedName("id")
    val placeId: String? = null

    @SerializedName("primary_text")
    val primaryText: String? = null

    @SerializedName("secondary_text")
    val secondaryText: String? = null

    @SerializedName("place_type")
    val placeType: String? = null

    @SerializedName("num_hits")
    private val numHits: Int? = null

    @SerializedName("provider")
    private val provider: Int? = null

    @SerializedName("geometry")
    val geometry: Geometry? = null

    companion object
}
