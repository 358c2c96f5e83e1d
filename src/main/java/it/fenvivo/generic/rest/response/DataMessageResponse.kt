/*
 * Reads the message inside the response's "data" object; getMessageText gives null when either is
 * missing.
 */
package it.fenvivo.generic.rest.response

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField

class DataMessageResponse : Response() {

    @JsonField("data")
    private var payload: DataPayload? = null

    class DataPayload {
        @JsonField("message")
        var message: String? = null
    }

    fun getMessageText() : String? {
        return payload?.message
    }
}
