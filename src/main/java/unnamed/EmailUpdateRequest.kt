package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response

class EmailUpdateRequest(email: String, ctx: Context) :
        BaseApiRequest(ApiEndpoints.getBaseUrl(), 10, ctx) {

    companion object {

        private const val NAME = "zEGO9t"
    }

    init {
        // Sent as a form field, matching the url-encoded content type below.
        addParameter("new_email", email)
    }

    /**
     * NAME is used both as the method name and when parsing the body into DataMessageResponse.
     */
    override fun parseResponse(callResponse: okhttp3.Response): Response =
            parseBody<DataMessageResponse>(callResponse, NAME, DataMessageResponse::class.java as Class<DataMessageResponse>)

    override fun getMethodName() = NAME
    override fun getContentType() = "application/x-www-form-urlencoded; charset=utf-8"
}
