/*
 * Posts the travel record id and travel mode to userActivityBase. It then stamps the parsed answer
 * with the selectedId the caller supplied. That id is kept only locally and is never put into the
 * request.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.UserActivityResponse

/**
 * Starts a user activity (one leg of a tracked journey) in a travel record; the answer carries the
 * id the caller picked for the leg.
 */
class NewUserActivityRequest(ctx: Context, travelRecordId: String, private val selectedId: String, travelMode: String) :
    ApiRequest(ApiUrls2.userActivityBase, 10, ctx) {

    init {
        putString("travel_record", travelRecordId)
        putString("travel_mode", travelMode)
    }

    override fun getTaskTag(): String = TAG

    override fun handleResponse(response: okhttp3.Response?): Response? {
        val result = parseResponse(response!!, TAG, UserActivityResponse::class.java)
        (result as? UserActivityResponse)?.selectedId = selectedId
        return result
    }

    companion object {
        const val TAG = "v6H"
    }
}
