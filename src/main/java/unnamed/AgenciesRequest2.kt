/*
 * Requests the agency list from ApiEndpoints3.agency and turns the reply into an AgenciesResponse.
 * handleResponse reads the status code and body together through readBody, keyed by getTaskTag,
 * then parses the body with the shared Gson instance and stores the code on the result.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.AgenciesResponse
import it.fenvivo.generic.utils.GsonWrapper

class AgenciesRequest2 : ApiRequest {

    constructor(ctx: Context) : super(ApiEndpoints3.agency, 1, ctx) {
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {


        var response: Response
        try {
            val pair = this.readBody(callResponse!!, getTaskTag())

            val code = pair.first
            val content = pair.second

            val gson = GsonWrapper.getOrCreateGson();
            response = gson.fromJson(content, AgenciesResponse::class.java)
            response.setStatusCode(code)

        } catch (e: Exception) {
            // Any failure ends here, including a null callResponse tripping the !! above, and
            // yields Response(false) instead of throwing.
            Logger.logError(e)
            response = Response(false)
        }
        return response

    }

    override fun getTaskTag(): String {
        return "yFRf4Y7Q"
    }

    override val contentType: String get() {
        return "text/plain; charset=utf-8"
    }

    companion object
}
