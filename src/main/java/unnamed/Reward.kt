/*
 * Plain data holder for one catalogue prize, filled from JSON by field name.
 */
package unnamed

/** A prize of the rewards catalogue that the user can redeem with the points earned. */
class Reward {
    @JsonName("id")
    var id: Int? = null

    @JsonName("title")
    var title: String? = null

    @JsonName("description")
    var description: String? = null

    @JsonName("image_url")
    var imageUrl: String? = null

    @JsonName("cost_text")
    var costText: String? = null

    @JsonName("terms_text")
    var termsText: String? = null

    /**
     * Quantity and redeemable are nullable, so fields absent from the JSON stay null rather than 0
     * or false.
     */
    @JsonName("quantity")
    var quantity: Int? = null

    @JsonName("redeemable")
    var redeemable: Boolean? = null
}
