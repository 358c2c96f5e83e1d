package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.AgenciesResponse

class AgenciesRequest(ctx: Context) : ApiRequest2(
    ApiEndpoints2.endpoint(),
    1,
    ctx
) {
    override fun getEndpoint(): String {
        return endpoint
    }

    override fun getContentType(): String? {
        return "application/json; charset=utf-8"
    }

    /**
     * The body is decoded into AgenciesResponse, so callers can cast the returned Response to that
     * type.
     */
    override fun parseResponse(callResponse: okhttp3.Response): Response {
        return super.parseTypedResponse(
            callResponse,
            endpoint,
            AgenciesResponse::class.java
        )
    }

    companion object {
        /**
         * Path segment handed to parseTypedResponse alongside the body; the constructor URL comes
         * from ApiEndpoints2 instead.
         */
        private val endpoint
            get() = "rZogx5"
    }
}
