/*
 * Request for the current user's profile; the reply is parsed into a ProfileResponse under a
 * private task tag.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Reads the signed-in user's profile from the accounts service (accounts/users/me/).
 */
class UserProfileRequest(ctx: Context) : ApiRequest(ApiEndpoints.accountMeUrl, 1, ctx) {

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // Requires a non-null HTTP response; a null one throws here before any parsing.
        return parseResponse(callResponse!!, TAG, ProfileResponse::class.java)
    }

    override fun getTaskTag(): String {
        return TAG
    }

    companion object {
        private const val TAG = "fda0052"
    }
}
