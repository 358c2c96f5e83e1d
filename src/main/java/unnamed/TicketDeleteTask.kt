/*
 * Deletes several purchases in sequence within one task, each through its own one-off API request,
 * and reports a single response.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

/** Deletes the given purchases one after the other (DELETE purchases/<id>/); the first failure ends the run and is its result. */
class TicketDeleteTask(ctx: Context, vararg purchaseIds: String) : LocalBroadcastTask(ctx) {

    private val purchaseIds: Array<out String> = purchaseIds

    override fun getTaskTag(): String = "1pmr"

    override fun performRequest(): Response? {
        // With no ids the loop never runs, and the result is null.
        var response: Response? = null
        for (purchaseId in purchaseIds) {
            response = object : ApiRequest(ApiEndpoints2.formatPurchaseUrl(purchaseId), 80, context!!) {
                override fun getTaskTag(): String = "1pmr"

                // A null HTTP response yields null, which ends the loop.
                override fun handleResponse(response: okhttp3.Response?): Response? =
                    response?.let { parseResponse(it, "1pmr", Response::class.java) }
            }.performRequest()
            // Stops at the first null or failed reply. For example, with ids a, b and c where b
            // fails, c is never sent and b's reply is returned.
            if (response == null || !response.isSuccess()) break
        }
        return response
    }
}
