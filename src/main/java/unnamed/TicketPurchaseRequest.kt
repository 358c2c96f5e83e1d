/*
 * Creates a purchase by sending a form-encoded request to the purchases URL and parsing the reply
 * into CreatePurchaseResponse. The product id and quantity are always sent. The buyer details,
 * stop ids and subscription period are added only when present.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse

class TicketPurchaseRequest(
    ctx: Context,
    productId: String,
    quantity: Int,
    departureStopId: Int?,
    destinationStopId: Int?,
    name: String?,
    surname: String?,
    subscriptionPeriod: String?,
    fiscalCode: String?
) : ApiRequest(
    url = ApiEndpoints2.purchasesUrl,
    method = 10,
    ctx = ctx
) {

    companion object {}

    init {

        // Form fields
        putString("id", productId)
        putNumber("quantity", quantity)
        // Null and empty strings are both skipped, so an empty name sends no name field rather
        // than a blank one.
        if (!name.isNullOrEmpty())
            putString("name", name)
        if (!surname.isNullOrEmpty())
            putString("surname", surname)

        if (!fiscalCode.isNullOrEmpty())
            putString("fiscal_code", fiscalCode)

        // Stop ids are only checked for null, so a zero id is still sent.
        if (departureStopId != null)
            putNumber("departure_stop_id", departureStopId)

        if (destinationStopId != null)
            putNumber("destination_stop_id", destinationStopId)

        if (!subscriptionPeriod.isNullOrEmpty())
            putString("subscription_period", subscriptionPeriod)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, "yTl6", CreatePurchaseResponse::class.java)
    }

    override fun getTaskTag(): String {
        return "yTl6"
    }

    override val contentType: String
        get() = "application/x-www-form-urlencoded; charset=utf-8"

}
