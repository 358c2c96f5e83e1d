/*
 * Reads location settings from data.config.options in a position-registration reply. options is
 * null if any level is missing, and hasOptions reports whether the settings were found.
 */
package it.fenvivo.generic.rest.response.fut

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.LocationSettings

class RegisterPositionResponse : Response() {

    val options: LocationSettings?
        get() = _data?.config?.options
    val hasOptions: Boolean
        get() = options != null

    @JsonField("data")
    private var _data: Data? = null

    class Data {

        @JsonField("config")
        var config: Config? = null
            private set

    }

    class Config {
        @JsonField("options")
        var options: LocationSettings? = null
            private set
    }
}
