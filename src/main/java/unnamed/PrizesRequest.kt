/*
 * Requests prizesBase and parses the answer as a PrizesListResponse. getTaskTag's value is passed
 * as parseResponse's tag, so the two always match.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.PrizesListResponse

/** Reads the rewards catalogue (the prizes the user can redeem) from the tracking backend. */
class PrizesRequest(ctx: Context) : ApiRequest(ApiUrls2.prizesBase, 1, ctx) {

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // A null response throws NullPointerException through !!.
        return parseResponse(callResponse!!, getTaskTag(), PrizesListResponse::class.java)
    }

    override fun getTaskTag(): String {
        return "RLfNi"
    }
}
