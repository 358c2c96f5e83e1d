/*
 * The reply to stopping a transition, holding location settings under data.config and a stop id
 * that is kept private.
 */
package it.fenvivo.generic.rest.response.fut

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.LocationSettings

class StopTransitionResponse : Response() {

    /**
     * Reads through the data object on each call; it is null when data or its config is absent,
     * which is the case hasConfig tests.
     */
    val config: LocationSettings?
        get(): LocationSettings? {
            return if(_data == null)
                null
            else _data!!.getConfig()
    }

    fun hasConfig(): Boolean {
        return config != null
    }

    @JsonField("data")
    private var _data: Data? = null

    class Data {

        @JsonField("config")
        private var _config: LocationSettings? = null
        fun getConfig(): LocationSettings? {
            return _config
        }

        @JsonField("stop_id")
        private var _stopId: String? = null


    }
}
