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
    radius: Int? = 225) : ApiRequest2(
        ApiEndpoints3.getRouteTypes(),
        1,
        ctx) {

    override fun getRequestKey() = TAG

    override fun getContentType() = "application/x-www-form-urlencoded; charset=utf-8"

    init {
        addParam("lat", lat)
        addParam("lon", lon)
        addParam("page", page)
        addParam("radius", radius ?: 225)
        // An explicit agency id takes priority; otherwise the stored one is sent if it is not
        // empty, and with neither the parameter is left out.
        if (agencyId.isNullOrEmpty()){
            val savedAgencyId = AppStorage.getInstance().agencyId
            if(savedAgencyId.isNotEmpty()) {
                addParam("agency__agency_id", savedAgencyId)
            }
        }
        else addParam("agency__agency_id", agencyId)
    }

    override fun prepareIntent(intent: Intent) {
        super.prepareIntent(intent)
        // The page number is carried on the result intent so the receiver can tell which page came
        // back.
        intent.putExtra("extra_page", page)
    }

    /**
     * Any parse failure is logged, and the result falls back to an unsuccessful Response, so this
     * never returns null.
     */
    override fun parseResponse(response: okhttp3.Response): Response? {
        var r: Response? = null
        try {
            val statusBody = parseStatusAndBody(response, TAG)
            val statusCode = statusBody.first
            val responseBody = statusBody.second
            r = GsonWrapper.getOrCreateGson().fromJson(responseBody, StopsResponse::class.java)
            r.statusCode = statusCode
        }
        catch (ex: Exception) { Logger.logError(ex) }
        if(r == null)
            r = Response(false)
        return r
    }

    companion object {
        const val TAG = "7ns1rE"
    }
}
