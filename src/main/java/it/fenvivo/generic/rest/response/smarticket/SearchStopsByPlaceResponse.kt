/*
 * List response that maps results to stop times; the list starts empty rather than null, so
 * callers can iterate it without a null check.
 */
package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.BaseListResponse

import unnamed.JsonField
import unnamed.StopTime

class SearchStopsByPlaceResponse : BaseListResponse() {

    @JsonField("results")
    var stops: ArrayList<StopTime> = arrayListOf()
        private set

}
