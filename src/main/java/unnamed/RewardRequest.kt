package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.DataMessageResponse

/**
 * Builds the request for a single reward, with the id placed into the endpoint URL, sent as a POST
 * (method 10).
 */
class RewardRequest(rewardId: String, ctx: Context): ApiRequest(
        url = ApiUrls2.requestRewardUrl(rewardId),
        method = 10,
        ctx = ctx
){
    override fun getTaskTag(): String {
        return "8PX9dIV"
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        // The tag must stay equal to the one from getTaskTag; the body is parsed as a
        // DataMessageResponse.
        return parseResponse(callResponse!!, "8PX9dIV", DataMessageResponse::class.java)
    }
}
