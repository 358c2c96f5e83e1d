/*
 * Holds the RouteType list read from a list response's "results" field, read-only from outside.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField
import unnamed.RouteType

class RouteTypesResponse : BaseListResponse() {
    @JsonField("results")
    var results: ArrayList<RouteType>? = null
        private set
}
