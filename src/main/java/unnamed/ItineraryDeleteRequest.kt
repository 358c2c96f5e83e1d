package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

internal class ItineraryDeleteRequest(ctx: Context, itineraryIdToDelete: String) : ApiRequest2(ApiEndpoints3.getDeleteItineraryUrl(itineraryIdToDelete), 80, ctx) {

    override fun getOperationId(): String {
        return "S15O"
    }

    override fun getContentType(): String {
        return AppConstants.ApiRoutes.EndpointPaths.getFormType()
    }

    /**
     * Success comes from the HTTP status alone and the body is never read.
     */
    override fun parseResponse(callResponse: okhttp3.Response): Response {
        return Response(callResponse.isSuccessful)
    }
}
