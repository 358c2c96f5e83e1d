package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.greenapes.GreenApesProfileResponse

/**
 * Builds a request to the GreenApes profile endpoint; the value passed after the URL is 10 and the
 * username is sent as the "username_greenapes" parameter.
 */
class GreenApesProfileRequest(ctx: Context, username: String) :
    ApiRequest2(ApiEndpoints2.greenapesProfileUrl, 10, ctx) {

    init {
        addParameter("username_greenapes", username)
    }

    /**
     * The response is parsed as GreenApesProfileResponse from the "profile" node, under the same
     * tag that getEndpoint returns.
     */
    override fun parseResponse(callResponse: okhttp3.Response): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponseAs(
            callResponse,
            "3eW",
            GreenApesProfileResponse::class.java,
            "profile"
        )
    }

    override fun getEndpoint(): String? {
        return "3eW"
    }

    override fun getContentType(): String? {
        return "application/json; charset=utf-8"
    }

    companion object {
    }
}
