/*
 * List response that maps the results array to vendors, exposed as agencies that callers can read
 * but not set.
 */
package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.BaseListResponse

import unnamed.JsonField
import unnamed.Vendor

class AgenciesResponse : BaseListResponse() {

    @JsonField("results")
    var agencies: ArrayList<Vendor>? = null
        private set

}
