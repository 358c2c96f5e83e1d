/*
 * init writes the coordinates, page, radius and an optional agency filter into the request body.
 * The reply is parsed into a TicketShopsResponse, and addFinishExtras puts the page into the
 * finish intent.
 */
package unnamed

import android.content.Context
import android.content.Intent

import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.TicketShopsResponse

/**
 * Builds a paged query for ticket shops around a point, sent as JSON to the ticket shops endpoint.
 */
class TicketShopsRequest(
    ctx: Context,
    lat: Double,
    lon: Double,
    radius: Int? = 225,
    val page: Int,
    agencyId: String? = null
) : ApiRequest(ApiEndpoints3.ticketShops, 1, ctx) {
    override fun getTaskTag(): String {
        return "QUh5Bg"
    }

    init {
        putNumber("lat", lat)
        putNumber("lon", lon)
        putNumber("page", page)
        // A radius passed explicitly as null falls back to 225, the same as the default, so radius
        // is always in the body.
        putNumber("radius", radius ?: 225)
        // A non-empty agencyId argument wins. Otherwise the agency from AppStorage is used, and if
        // that is also empty, no agency filter is sent.
        if (agencyId != null && agencyId.isNotEmpty()) {
            putString("agency__agency_id", agencyId)
        } else {
            val selectedAgencyId = AppStorage.getInstance().agencyId
            if (selectedAgencyId.isNotEmpty()) {
                putString("agency__agency_id", selectedAgencyId)
            }
        }
    }

    override fun addFinishExtras(intent: Intent) {
        super.addFinishExtras(intent)
        intent.putExtra("extra_page", page)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        return parseResponse(callResponse!!, getTaskTag(), TicketShopsResponse::class.java)
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    companion object {

    }
}
