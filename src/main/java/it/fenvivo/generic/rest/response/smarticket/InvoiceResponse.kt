/*
 * Response that parses its data object into an Invoice that callers can read but not replace.
 */
package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.Response

import unnamed.Invoice
import unnamed.JsonField

class InvoiceResponse : Response() {

    @JsonField("data")
    var data: Invoice? = null
        private set

}
