/*
 * Sends a request to travelRecordBase that carries no fields, and parses the answer as a
 * CreateTravelRecordResponse under TAG.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.CreateTravelRecordResponse

/**
 * Opens a travel record for a tracked trip; TrackerManager keeps the id of the answer.
 */
class NewTravelRecordRequest(ctx: Context) : ApiRequest(ApiUrls2.travelRecordBase, 10, ctx) {

    override fun getTaskTag(): String = TAG

    /**
     * Expects a non-null response; a null one throws NullPointerException through !!.
     */
    override fun handleResponse(response: okhttp3.Response?): Response? =
        parseResponse(response!!, TAG, CreateTravelRecordResponse::class.java)

    companion object {
        const val TAG = "zMrbj9sK"
    }
}
