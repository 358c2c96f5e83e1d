/*
 * Takes only a context. Replies are parsed as CheckAppResponse and reported under the tag
 * "checkApp", which listeners use to tell this result from others.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.appmanager.CheckAppResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Asks the app manager whether this app version is still supported (platform path); the reply is
 * parsed as CheckAppResponse, whose error code tells a deprecated or an old app.
 */
class CheckAppRequest(ctx: Context) : ApiRequest(ApiUrls.platformPath, 1, ctx) {

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // Throws when no HTTP response is given.
        return parseResponse(callResponse!!, TASK_TAG, CheckAppResponse::class.java)
    }

    override fun getTaskTag(): String {
        return TASK_TAG
    }

    companion object {
        const val TASK_TAG = "checkApp"
    }
}
