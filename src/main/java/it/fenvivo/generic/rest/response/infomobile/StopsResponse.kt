/*
 * Holds the Stop list read from a list response's "results" field, read-only from outside.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField

class StopsResponse : BaseListResponse() {
    @JsonField("results")
    var results: ArrayList<Stop>? = null
        private set
}
