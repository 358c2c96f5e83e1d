package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopsResponse

class StopsRequest2(ctx: Context) : ApiRequest2(
    ApiEndpoints3.getNextStoptimes(),
    1, ctx
) {
    companion object {
        /**
         * Shared by getOperationId and parseResponse, so changing it here keeps both in step.
         */
        private val OPERATION_ID = "59WF"
    }

    override fun getOperationId(): String {
        return OPERATION_ID
    }

    override fun getContentType(): String {
        return "text/plain; charset=utf-8"
    }

    /**
     * The body is parsed into a StopsResponse under the same operation id.
     */
    override fun parseResponse(callResponse: okhttp3.Response): Response {
        return parseJsonResponse(
            callResponse,
            OPERATION_ID,
            StopsResponse::class.java
        )
    }
}
