package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.DataMessageResponse

/**
 * Builds the request for a single reward, with the id placed into the endpoint URL and a 10 second
 * timeout.
 */
class RewardRequest(rewardId: String, ctx: Context): BaseApiRequest(
        endpoint = RewardEndpoints.getRewardUrl(rewardId),
        timeout = 10,
        ctx = ctx
){
    override fun getRequestTag(): String {
        return "8PX9dIV"
    }

    override fun getContentType(): String {
        return "application/json; charset=utf-8"
    }

    override fun  parseResponse(callResponse: okhttp3.Response): it.fenvivo.generic.rest.response.base.Response {
        // The tag must stay equal to the one from getRequestTag; the body is parsed as a
        // DataMessageResponse.
        return parseResponseAs(callResponse, "8PX9dIV", DataMessageResponse::class.java)
    }
}
