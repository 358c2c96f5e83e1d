/*
 * A paged list reply whose "results" array is parsed into Reward items; the paging fields come
 * from BaseListResponse.
 */
package it.fenvivo.generic.rest.response.fut

import it.fenvivo.generic.rest.response.base.BaseListResponse
import unnamed.JsonField
import unnamed.Reward

class PrizesListResponse : BaseListResponse() {
    @JsonField("results")
    private var _results: ArrayList<Reward>? = null
    val results: ArrayList<Reward>?
        get() = _results
}
