/*
 * Holds the PlaceSearchResult list read from a list response's "results" field, read-only from
 * outside the class.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField
import unnamed.PlaceSearchResult

class TeseoPlacesResponse : BaseListResponse() {

    @JsonField("results")
    var results: ArrayList<PlaceSearchResult>? = null
        private set
}
