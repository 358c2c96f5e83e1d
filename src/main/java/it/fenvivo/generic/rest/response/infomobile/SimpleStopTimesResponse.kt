/*
 * Reads StopTime3 entries from "results" together with the Stop they refer to from "stop". No
 * post-processing is done after reading.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField
import unnamed.StopTime3

class SimpleStopTimesResponse : BaseListResponse() {
    @JsonField("results")
    var results: List<StopTime3>? = null
        private set

    @JsonField("stop")
    var stop: Stop? = null
        private set
}
