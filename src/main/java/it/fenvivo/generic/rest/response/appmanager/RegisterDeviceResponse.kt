/*
 * Parses a device registration reply whose "data" object carries a registration id and a name, and
 * exposes only the id.
 */
package it.fenvivo.generic.rest.response.appmanager

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField

class RegisterDeviceResponse : Response() {

    @JsonField("data")
    private val _data: Data? = null

    /**
     * Null when the data object is missing or has no registration_id.
     */
    val registrationId: String?
        get() = _data?.getRegistrationId()

    inner class Data {

        @JsonField("registration_id")
        private var _registrationId: String? = null
        fun getRegistrationId(): String? {
            return _registrationId
        }

        @JsonField("name")
        private lateinit var _name: String
    }
}
