/*
 * Holds the CrowdingTrip list read from "results", on a plain Response rather than a list
 * response.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.CrowdingTrip

class TripsFroCrowdingResponse : Response() {
    @JsonField("results")
    var results: ArrayList<CrowdingTrip>? = null
        private set
}
