package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.greenapes.GreenApesProfileResponse

class ProfileRequest(
    ctx: Context
) : ApiRequest(ApiEndpoints2.greenapesProfileUrl, 1, ctx) {

    companion object {}

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // Reads the body through parseWrapped with the "profile" field, not the whole body as
        // parseResponse does elsewhere.
        return parseWrapped(callResponse!!, "dtt", GreenApesProfileResponse::class.java, "profile")
    }

    override fun getTaskTag(): String {
        return "dtt"
    }

}
