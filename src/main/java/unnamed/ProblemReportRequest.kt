/*
 * Sends a JSON problem report about a trip. It carries the signed-in user's email, the route and
 * trip identifiers, the message and, when known, the user's position. The trip id is also copied
 * into a nested extra_data JSON string through addExtraData, which callers can extend by chaining.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import org.json.JSONObject

internal class ProblemReportRequest(
    ctx: Context, message: String, agencyId: Int, routeId: String, tripId: Int,
    headsign: String, lat: Double?, lng: Double?
) : ApiRequest(ApiEndpoints3.complaints, 10, ctx) {

    init {
        val contact = AppStorage.getInstance().user
        // With no stored user, contact_email is left out entirely; a user without an email sends
        // an empty string.
        if (contact != null) {
            putString("contact_email", contact.email ?: "")
        }

        putNumber("agency_id", agencyId)
        putString("headsign", headsign)
        putString("route_id", routeId)
        putString("message", message)
        putNumber("trip_id", tripId)

        // Coordinates are sent only as a pair, so one missing value drops both.
        if (lat != null && lng != null) {
            putNumber("user_lat", lat)
            putNumber("user_lon", lng)
        }

        addExtraData(Pair("trip_id", tripId))
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, getTaskTag(), Response::class.java)
    }

    override fun getTaskTag(): String {
        return REPORT_PROBLEM_REQUEST_KEY
    }

    override val contentType: String
        get() = "application/json; charset=utf-8"

    fun addExtraData(vararg data: Pair<String, Any>): ProblemReportRequest {
        // Merges into whatever extra_data already holds, starting from an empty object. For
        // example, the init call turns an absent field into {"trip_id":7}, and a later call keeps
        // trip_id beside its new pair. A failing pair is logged and skipped while the rest are
        // still written.
        var extraData = getParam("extra_data")?.asString ?: "{}"
        val json = JSONObject(extraData)

        for (entry in data) {
            try {
                json.put(entry.first, entry.second)
            } catch (ex: Exception) {
                Logger.logException(ex)
            }
        }
        extraData = json.toString()
        putString("extra_data", extraData)
        return this
    }

    companion object {
        private const val REPORT_PROBLEM_REQUEST_KEY = "xxKA9C"
    }
}
