/*
 * Builds a JSON array with one object per recorded position and sends it to the register-position
 * URL of the given travel record. The response is parsed into a RegisterPositionResponse. Each
 * object carries the formatted timestamp, a "latitude,longitude" point, the travel distance and a
 * detected mode. The optional fields are included only when present.
 */
package unnamed

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import it.fenvivo.generic.rest.response.fut.RegisterPositionResponse

class TravelPositionRequest(ctx: Context, travelRecordServerId: String, vararg data: RegisterPositionData) :
        ApiRequest(ApiUrls2.registerPositionUrl(travelRecordServerId), 10, ctx) {

    override fun getTaskTag() = TAG

    override val contentType: String get() = "application/json; charset=utf-8"

    override fun handleResponse(response: okhttp3.Response?) =
            parseResponse(response!!, TAG, RegisterPositionResponse::class.java)

    init {
        val positions = JsonArray()
        for (position in data) {
            // If the timestamp cannot be formatted, it is sent as an empty string instead of being
            // left out.
            val collected = DateUtils.formatTimestamp(position.timestamp) ?: ""
            // A null or false inVehicle is reported as ON_FOOT.
            val detectedMode = if(position.inVehicle == true) "IN_VEHICLE" else "ON_FOOT"
            val item = JsonObject()
            item.addProperty("collected", collected)
            item.addProperty("point", "${position.latitude},${position.longitude}")
            // Null optional values are left out of the object entirely rather than written as JSON
            // null.
            position.precision?.let {item.addProperty("precision", it)}
            position.direction?.let {item.addProperty("direction", it)}
            position.altitude?.let {item.addProperty("altitude", it)}
            position.speed?.let {item.addProperty("speed", it)}
            item.addProperty("travel_distance", position.travelDistance)
            if(position.userActivity.isNotEmpty())
                item.addProperty("user_activity", position.userActivity)
            item.addProperty("detected_mode", detectedMode)
            positions.add(item)
        }
        // The body becomes the array itself; with no positions passed, an empty array is sent.
        params = positions
    }

    companion object {
        const val TAG = "pVvF"
    }
}
