/*
 * Exposes a single PlaceSearchResult read from the response's "data" field, read-only from
 * outside.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.PlaceSearchResult

class TeseoPlaceResponse : Response() {
    @JsonField("data")
    var data: PlaceSearchResult? = null
        private set
}
