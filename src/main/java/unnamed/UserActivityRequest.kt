/*
 * Request to the end-activity URL of one activity. The parsed UserActivityResponse is given the
 * caller's selected id before it is returned, so the receiver knows which choice it answers.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.UserActivityResponse

/**
 * Ends a user activity (one leg of a tracked journey); the answer carries the id the caller picked.
 */
class UserActivityRequest(userActivityId: String, private val selectedId: String, ctx: Context) :
    ApiRequest(ApiUrls2.endUserActivityUrl(userActivityId), 10, ctx) {

    override fun getTaskTag(): String = TAG

    override fun handleResponse(response: okhttp3.Response?): Response? {
        // Requires a non-null HTTP response.
        val result = parseResponse(response!!, TAG, UserActivityResponse::class.java)
        (result as? UserActivityResponse)?.selectedId = selectedId
        // When the parsed result is not a UserActivityResponse, it is returned without the
        // selected id.
        return result
    }

    companion object {
        const val TAG = "0pcZvd2j"
    }
}
