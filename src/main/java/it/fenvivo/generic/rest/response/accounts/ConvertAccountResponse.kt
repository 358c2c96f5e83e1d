/*
 * Adds a contact, read from the "user" JSON field, to the token reply; everything else comes from
 * TokenResponse.
 */
package it.fenvivo.generic.rest.response.accounts

import unnamed.Contact
import unnamed.JsonField

class ConvertAccountResponse : TokenResponse() {

    @JsonField("user")
    private var _user: Contact? = null
    val user: Contact?
        get() = _user
}
