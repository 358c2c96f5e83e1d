/*
 * Gson model of a saved trip; each field maps to its annotated JSON key and stays null when that
 * key is absent.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import java.util.Calendar

/** A saved planner trip of the crowding service: its transit trip id, date and itinerary. */
class CrowdingTrip {
    @SerializedName("trip_id")
    var tripId: String? = null

    @SerializedName("date")
    var date: Calendar? = null

    @SerializedName("itinerary")
    var itinerary: Itinerary? = null
}
