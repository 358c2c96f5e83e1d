package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.greenapes.GreenApesProfileResponse

class ProfileRequest(
    ctx: Context
) : ApiRequest2(ApiEndpoints2.greenapesProfileUrl, 1, ctx) {

    companion object

    override fun parseResponse(callResponse: okhttp3.Response): Response {
        // Reads the body through parseBodyField with the "profile" field, not the whole body as
        // parseBody does elsewhere.
        return parseBodyField(callResponse, "dtt", GreenApesProfileResponse::class.java, "profile")
    }

    override fun getEndpoint(): String {
        return "dtt"
    }

}
