/*
 * Gson model of one itinerary; recalculate fills in a missing itinerary-level crowding from the
 * legs.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/** One itinerary of a trip planner plan: its legs, start and end time (epoch ms), duration (s), id and crowding. */
class Itinerary {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("startTime")
    var startTime: Long? = null

    @SerializedName("endTime")
    var endTime: Long? = null

    @SerializedName("duration")
    var duration: Long? = null

    @SerializedName("legs")
    var legs: ArrayList<PlannerLeg>? = null

    @SerializedName("crowding")
    var crowding: Crowding? = null

    /**
     * Fills the itinerary's crowding from its legs when the planner sent none for the whole
     * itinerary: the first leg that reports one.
     */
    fun recalculate() {
        if (crowding == null) {
            // Legs are scanned in order: legs whose crowding is null, then A, then B give A. No
            // legs, or no leg with crowding, leave it null, and a value that is already set is
            // never overwritten.
            crowding = legs?.firstOrNull { it.crowding != null }?.crowding
        }
    }
}
