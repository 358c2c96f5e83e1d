/*
 * A paged list reply whose "results" array is parsed into TripRecord items; the paging fields come
 * from BaseListResponse.
 */
package it.fenvivo.generic.rest.response.fut

import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField
import unnamed.TripRecord

class TravelRecordListResponse : BaseListResponse() {
    @JsonField("results")
    private var _results: ArrayList<TripRecord>? = null
    val results: ArrayList<TripRecord>?
        get() = _results
}
