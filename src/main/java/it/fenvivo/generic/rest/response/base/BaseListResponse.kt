/*
 * Adds the paging fields of a list reply (count and the next and previous links) to the base
 * response. Subclasses add their own typed "results" array.
 */
package it.fenvivo.generic.rest.response.base

import unnamed.JsonField

abstract class BaseListResponse : Response {

    constructor() : super()

    /**
     * Passes the flag to Response, so true yields status 200 and false yields 400.
     */
    constructor(success: Boolean) : super(success)

    @JsonField("count")
    private var _count: Int = 0

    @JsonField("next")
    private var _next: String? = null
    var next: String?
        get() = _next
        set(value) {
            _next = value
        }

    @JsonField("previous")
    private var _previous: String? = null

    /**
     * True only for a non-empty link; both null and "" count as having no further page.
     */
    fun hasNext(): Boolean {
        return !_next.isNullOrEmpty()
    }

    fun hasPrevious(): Boolean {
        return !_previous.isNullOrEmpty()
    }
}
