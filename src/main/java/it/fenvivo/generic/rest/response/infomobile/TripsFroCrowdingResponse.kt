package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.Trip2

/**
 * Extends Response rather than BaseListResponse, yet reads a "results" list.
 */
class TripsFroCrowdingResponse : Response() {
    @JsonField("results")
    var results: ArrayList<Trip2>? = null
        private set
}
