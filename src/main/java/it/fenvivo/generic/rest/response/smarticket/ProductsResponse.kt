/*
 * List response that maps the results array to Ticket products that callers can read but not
 * replace.
 */
package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.BaseListResponse

import unnamed.JsonField
import unnamed.Ticket

class ProductsResponse : BaseListResponse() {

    @JsonField("results")
    var products: ArrayList<Ticket>? = null
        private set

}
