/*
 * Holds the Route list read from a list response's "results" field, read-only from outside.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField
import unnamed.Route

class RoutesResponse : BaseListResponse() {
    @JsonField("results")
    var results: ArrayList<Route>? = null
        private set
}
