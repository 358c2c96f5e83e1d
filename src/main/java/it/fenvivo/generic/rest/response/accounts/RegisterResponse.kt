/*
 * Reads a nested "data" object that holds a message and a contact. Only the message is exposed,
 * through message2, which is null when the data object is missing.
 */
package it.fenvivo.generic.rest.response.accounts

import it.fenvivo.generic.rest.response.base.Response
import unnamed.Contact
import unnamed.JsonField

class RegisterResponse : Response() {

    val message2: String? get() = _data?.message

    @JsonField("data")
    private var _data: Data? = null

    class Data {

        @JsonField("message")
        var message: String? = null
            private set

        @JsonField("user")
        private lateinit var _user: Contact
    }
}
