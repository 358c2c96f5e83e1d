/*
 * Wraps one contact parsed from the "data" JSON field of a base response and exposes it read-only;
 * it is null when the field is absent.
 */
package it.fenvivo.generic.rest.response.accounts

import it.fenvivo.generic.rest.response.base.Response
import unnamed.Contact
import unnamed.JsonField

class ProfileResponse : Response() {

    @JsonField("data")
    private var _data: Contact? = null
    val data: Contact?
        get() = _data
}
