/*
 * Holds the Shop list read from a list response's "results" field, read-only from outside.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField
import unnamed.Shop

class TicketShopsResponse : BaseListResponse() {

    @JsonField("results")
    var results: MutableList<Shop>? = null
        private set
}
