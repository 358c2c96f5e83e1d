/*
 * Request that sends the typed text as the search field and parses the matches into a
 * SearchStopsByPlaceResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.SearchStopsByPlaceResponse

/**
 * Searches the ticketing stops whose name matches the typed text.
 */
class StopsSearchRequest(text: CharSequence, ctx: Context) : ApiRequest(ApiEndpoints2.stopsSearchUrl, 1, ctx) {

    init {
        // The CharSequence is turned into a String here, so later edits to an editable field's
        // text don't change the request.
        putString("search", text.toString())
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, TAG, SearchStopsByPlaceResponse::class.java)
    }

    override fun getTaskTag() = TAG

    override val contentType: String
        get() = "application/json; charset=utf-8"

    companion object {
        /**
         * This tag marks this request's start and finish in the task callbacks.
         */
        const val TAG = "StopsSearchRequest"
    }
}
