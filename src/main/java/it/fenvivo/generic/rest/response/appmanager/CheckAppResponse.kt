/*
 * A base response that also parses the "data" JSON object into an AppCheckData.
 */
package it.fenvivo.generic.rest.response.appmanager

import it.fenvivo.generic.rest.response.base.Response
import unnamed.AppCheckData
import unnamed.JsonField

class CheckAppResponse : Response() {

    @JsonField("data")
    private lateinit var _data: AppCheckData
}
