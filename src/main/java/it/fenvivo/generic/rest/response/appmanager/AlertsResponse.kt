/*
 * A paged list reply whose "results" array is parsed into PushMessage items; the paging fields
 * come from BaseListResponse.
 */
package it.fenvivo.generic.rest.response.appmanager

import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField
import unnamed.PushMessage

class AlertsResponse : BaseListResponse() {
    @JsonField("results")
    private var _results: ArrayList<PushMessage>? = null
    val results: ArrayList<PushMessage>?
        get() = _results
}
