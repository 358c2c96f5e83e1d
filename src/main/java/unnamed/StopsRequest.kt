/*
 * Builds a form-encoded request to the stops endpoint from a position, page, radius, optional
 * offset and agency. When no agency is passed, it falls back to the stored one. The page number is
 * also added to the finish intent as "extra_page", so the receiver knows which page a result
 * belongs to. handleResponse parses the body into a StopsResponse.
 */
package unnamed

import android.content.Context
import android.content.Intent
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.StopsResponse
import it.fenvivo.generic.utils.GsonWrapper

class StopsRequest(
    lat: Double,
    lon: Double,
    ctx: Context,
    val page: Int = 1,
    agencyId: String? = null,
    radius: Int? = 225,
    offset: Int? = null) : ApiRequest(
        ApiEndpoints3.stops,
        1,
        ctx) {

    override fun getTaskTag() = TAG

    override val contentType: String get() = "application/x-www-form-urlencoded; charset=utf-8"

    init {
        putNumber("lat", lat)
        putNumber("lon", lon)
        putNumber("page", page)
        // A null radius is sent as 225, the same as the default value.
        putNumber("radius", radius ?: 225)
        offset?.let { putNumber("offset", it) }
        // A null or empty agencyId falls back to the stored agency, and if that is empty too the
        // agency parameter is left out.
        if (agencyId.isNullOrEmpty()){
            val savedAgencyId = AppStorage.getInstance().agencyId
            if(savedAgencyId.isNotEmpty()) {
                putString("agency__agency_id", savedAgencyId)
            }
        }
        else putString("agency__agency_id", agencyId)
    }

    override fun addFinishExtras(intent: Intent) {
        super.addFinishExtras(intent)
        intent.putExtra("extra_page", page)
    }

    override fun handleResponse(response: okhttp3.Response?): Response? {
        var r: Response? = null
        try {
            val statusBody = readBody(response!!, TAG)
            val statusCode = statusBody.first
            val responseBody = statusBody.second
            r = GsonWrapper.getOrCreateGson().fromJson(responseBody, StopsResponse::class.java)
            r.setStatusCode(statusCode)
        }
        catch (ex: Exception) { Logger.logError(ex) }
        // A null response, an unreadable body or a parse error ends here with r still null, so the
        // caller always gets a Response, in that case Response(false).
        if(r == null)
            r = Response(false)
        return r
    }

    companion object {
        const val TAG = "7ns1rE"
    }
}
