/*
 * Exposes a single Route read from the response's "data" field, read-only from outside.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.Route

class RouteResponse : Response() {
    @JsonField("data")
    var data: Route? = null
        private set
}
