package unnamed

import android.content.Context

/**
 * Builds the status call with an 80 second timeout; the response is parsed as a plain base
 * Response.
 */
class StatusRequest(ctx: Context): BaseApiRequest(
        endpoint = AppConfig.getStatusUrl(),
        timeout = 80,
        ctx = ctx
){
    override fun  getRequestTag(): String {
        return "214RU67A"
    }

    override fun getContentType(): String {
        return "application/json; charset=utf-8"
    }

    override fun  parseResponse(callResponse: okhttp3.Response): it.fenvivo.generic.rest.response.base.Response {
        // The tag passed here matches the one returned by getRequestTag.
        return parseResponseAs(callResponse, "214RU67A", it.fenvivo.generic.rest.response.base.Response::class.java)
    }
}
