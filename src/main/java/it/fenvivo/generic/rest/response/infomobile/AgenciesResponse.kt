/*
 * Holds the Agency list read from a list response's "results" JSON field; outside code can read it
 * but cannot set it.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.model.infomobile.Agency
import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField

class AgenciesResponse : BaseListResponse() {
    @JsonField("results")
    var results: ArrayList<Agency>? = null
        private set
}
