/*
 * Builds the request for one page of agencies. The constructor queues the page number, the finish
 * intent echoes it back, and the reply body is parsed into AgenciesResponse. The companion's fixed
 * segment serves as both the task tag and the parse key.
 */
package unnamed

import android.content.Context
import android.content.Intent
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.AgenciesResponse

class AgenciesRequest(ctx: Context, val page: Int = 1) : ApiRequest(
    ApiEndpoints2.agenciesUrl,
    1,
    ctx
) {
    init {
        putNumber("page", page)
    }

    override fun addFinishExtras(intent: Intent) {
        super.addFinishExtras(intent)
        intent.putExtra("extra_page", page)
    }

    override fun getTaskTag(): String {
        return endpoint
    }

    override val contentType: String get() {
        return "application/json; charset=utf-8"
    }

    /**
     * The !! throws if a null response arrives, so callers must pass a completed call.
     */
    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return super.parseResponse(
            callResponse!!,
            endpoint,
            AgenciesResponse::class.java
        )
    }

    companion object {
        /**
         * Path segment handed to parseResponse alongside the body; the constructor URL comes
         * from ApiEndpoints2 instead.
         */
        private val endpoint
            get() = "rZogx5"
    }
}
