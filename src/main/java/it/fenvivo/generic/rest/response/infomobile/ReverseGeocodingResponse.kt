/*
 * Wraps a SearchResult list in a Response and keeps only the first entry as result. Success is
 * true only when the list is non-null and non-empty.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.base.Response

class ReverseGeocodingResponse(results: List<SearchResult>?) :
    Response(if (results == null) false else results.isNotEmpty()) {
    var result: SearchResult? = null

    init {
        if (results != null) {
            if (results.isNotEmpty()) {
                result = results[0]
            }
        }
    }
}
