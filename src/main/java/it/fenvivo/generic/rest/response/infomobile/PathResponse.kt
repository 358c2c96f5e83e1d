/*
 * Reads an itinerary plan nested inside the response's "data" object and exposes it through
 * getPlan.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.Response
import unnamed.ItineraryPath
import unnamed.JsonField

class PathResponse : Response() {
    @JsonField("data")
    private var data: PathData? = null

    /**
     * Gives null when the data object is absent; otherwise gives the plan, which can itself be
     * null.
     */
    fun getPlan(): ItineraryPath? {
        return if (data == null) null else data!!.plan
    }

    class PathData {
        @JsonField("plan")
        var plan: ItineraryPath? = null
            private set
    }
}
