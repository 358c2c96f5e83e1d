/*
 * Gson model of a plan's list of itineraries.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/** The "plan" of a trip planner reply: the itineraries found between the two places. */
class ItineraryPath {
    @SerializedName("itineraries")
    @JvmField
    var itineraries: ArrayList<Itinerary>? = null

    fun getItineraries(): ArrayList<Itinerary>? {
        return itineraries
    }
}
