/*
 * List response that carries two separate arrays from one reply: Ticket products from results and
 * Route entries from routes, both read-only outside.
 */
package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.BaseListResponse

import unnamed.JsonField
import unnamed.Route
import unnamed.Ticket

class SearchProductsByLocationResponse : BaseListResponse() {

    @JsonField("results")
    var products: ArrayList<Ticket>? = null
        private set

    @JsonField("routes")
    var routes: ArrayList<Route>? = null
        private set

}
