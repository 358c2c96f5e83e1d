/*
 * Response that parses its data object into a single Ticket2 that callers can read but not
 * replace.
 */
package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.Response

import unnamed.JsonField
import unnamed.Ticket2

class GetPurchaseResponse : Response() {

    @JsonField("data")
    var data: Ticket2? = null
        private set

}
