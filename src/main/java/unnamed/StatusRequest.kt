package unnamed

import android.content.Context

/**
 * Builds the status call as a DELETE (method 80) on the device path; the response is parsed as a
 * plain base Response.
 */
class StatusRequest(ctx: Context): ApiRequest(
        url = ApiUrls.devicePath,
        method = 80,
        ctx = ctx
){
    override fun getTaskTag(): String {
        return "214RU67A"
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        // The tag passed here matches the one returned by getTaskTag.
        return parseResponse(callResponse!!, "214RU67A", it.fenvivo.generic.rest.response.base.Response::class.java)
    }
}
