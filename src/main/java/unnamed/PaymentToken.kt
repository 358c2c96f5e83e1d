/*
 * Holds two nullable strings mapped from the JSON keys card_number and expiry_date.
 */
package unnamed

/** A saved payment card of the payment gateway: its masked number and expiry date. */
class PaymentToken {
    @JsonName("card_number")
    var cardNumber: String? = null

    @JsonName("expiry_date")
    var expiryDate: String? = null
}
