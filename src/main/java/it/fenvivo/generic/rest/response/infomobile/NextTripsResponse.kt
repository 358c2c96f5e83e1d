/*
 * Maps a list response that carries Trip3 results, an optional next service date string and a
 * next_service object. After reading, afterRead turns the date string into a Date and a display
 * string.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.BaseListResponse
import java.util.Date
import unnamed.DateUtils
import unnamed.JsonField
import unnamed.Trip3

class NextTripsResponse : BaseListResponse() {
    @JsonField("results")
    var results: ArrayList<Trip3>? = null
        private set

    @JsonField("next_date")
    var nextDate: String? = null
        private set

    @JsonField("next_service")
    private var nextService: NextService? = null

    @Transient
    var displayDate: String? = null
        private set

    @Transient
    var date: Date? = null
        private set

    override fun afterRead() {
        super.afterRead()
        if (!nextDate.isNullOrEmpty()) {
            // The date is parsed only when next_date is non-empty, so otherwise date and
            // displayDate stay null; the yyyy-MM-dd text is reformatted day-first as dd/MM/yyyy.
            date = DateUtils.parseDate(nextDate!!, "yyyy-MM-dd")
            displayDate = DateUtils.formatDate(date!!, "dd/MM/yyyy")
        }
    }

    class NextService
}
