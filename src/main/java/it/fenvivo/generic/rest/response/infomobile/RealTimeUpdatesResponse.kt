/*
 * Exposes the RealTimeUpdates object read from the response's "data" field, read-only from outside
 * the class.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.RealTimeUpdates

class RealTimeUpdatesResponse : Response() {
    @JsonField("data")
    var data: RealTimeUpdates? = null
        private set
}
