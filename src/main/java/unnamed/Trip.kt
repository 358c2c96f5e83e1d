/*
 * Holds a trip's departure, destination and travel time, read from the JSON fields departure,
 * destination and travel_time; only the two endpoints have getters.
 */
package unnamed

import it.fenvivo.generic.model.planner.SearchResult

class Trip(
    @JsonField("departure") private val start: SearchResult,
    @JsonField("destination") private val end: SearchResult,
    @JsonField("travel_time") private val tt: Long
) {
    fun getDeparture(): SearchResult {
        return start
    }

    fun getDestination(): SearchResult {
        return end
    }
}
