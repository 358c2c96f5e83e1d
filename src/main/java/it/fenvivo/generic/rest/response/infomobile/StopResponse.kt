/*
 * Exposes a single Stop read from the response's "data" field, read-only from outside.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField

class StopResponse : Response() {
    @JsonField("data")
    var data: Stop? = null
        private set
}
