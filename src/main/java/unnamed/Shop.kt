/*
 * Data holder for one point of sale, with the coordinates used to place it, filled from JSON by
 * field name.
 */
package unnamed

/** A ticket shop (point of sale) of the ticket shops list, shown on the map and in the shop list. */
class Shop {
    @JsonName("name")
    var name: String? = null

    @JsonName("address")
    var address: String? = null

    @JsonName("city")
    var city: String? = null

    @JsonName("lat")
    var lat: Double? = null

    @JsonName("lon")
    var lon: Double? = null

    /** Distance from the searched position, as the server computes it. */
    @JsonName("distance")
    var distance: Double? = null

    /**
     * A nullable flag: when the JSON field is absent it stays null, neither true nor false.
     */
    @JsonName("is_recharge_card")
    var isRechargeCard: Boolean? = null
}
