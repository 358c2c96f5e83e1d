package unnamed

/**
 * Fields are filled from JSON by name through the f90 keys; all default to null when a key is
 * absent.
 */
class PlaceSearchResult {

    @f90("id")
    val placeId: String? = null

    @f90("primary_text")
    val primaryText: String? = null

    @f90("secondary_text")
    val secondaryText: String? = null

    @f90("place_type")
    val placeType: String? = null

    @f90("num_hits")
    private val numHits: Int? = null

    @f90("provider")
    private val provider: Int? = null

    @f90("geometry")
    val geometry: Geometry? = null

    companion object
}
