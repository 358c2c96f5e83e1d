/*
 * Builds a request to a fixed profile endpoint that carries one username in a JSON body, and turns
 * the reply into a GreenApesProfileResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.greenapes.GreenApesProfileResponse

class GreenApesProfileRequest(ctx: Context, username: String) :
    ApiRequest(ApiEndpoints2.greenapesProfileUrl, 10, ctx) {

    init {
        // The username is stored under this key as soon as the request is constructed.
        putString("username_greenapes", username)
    }

    /**
     * The response is parsed as GreenApesProfileResponse from the "profile" node, under the same
     * tag that getTaskTag returns.
     */
    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        // The `!!` throws a NullPointerException if no HTTP response is passed in.
        return parseWrapped(
            callResponse!!,
            "3eW",
            GreenApesProfileResponse::class.java,
            "profile"
        )
    }

    override fun getTaskTag(): String {
        return "3eW"
    }

    override val contentType: String get() {
        return "application/json; charset=utf-8"
    }

    companion object {
    }
}
