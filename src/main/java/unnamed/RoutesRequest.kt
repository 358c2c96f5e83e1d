package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.RoutesResponse

/**
 * Requests routes for one route id; the response is parsed as RoutesResponse under TASK_TAG.
 */
class RoutesRequest(ctx: Context, routeId: Long) : BaseApiRequest(ApiEndpoints3.getRoutesPath(routeId), 1, ctx) {

    override fun parseResponse(callResponse: okhttp3.Response): Response? {
        return parseBody(callResponse, TASK_TAG, RoutesResponse::class.java)
    }

    override fun getTaskTag(): String {
        return TASK_TAG
    }

    override fun getContentType(): String {
        return "application/json; charset=utf-8"
    }

    companion object {

        /**
         * Both sides use this tag to match task results to this request.
         */
        const val TASK_TAG = "i2W0r1"

    }

}
