/*
 * List response that parses results into purchases and, after reading, splits them into two
 * derived lists by each item's expired flag. When purchases is null, both derived lists stay null.
 */
package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.BaseListResponse

import unnamed.JsonField
import unnamed.Ticket2

class PurchasesResponse : BaseListResponse {

    @JsonField("results")
    var purchases: ArrayList<Ticket2>? = null
        private set

    var enabled: Boolean? = null
    var inactivePurchases: ArrayList<Ticket2>? = null
    var activePurchases: ArrayList<Ticket2>? = null

    constructor() : super()

    override fun afterRead() {
        super.afterRead()

        // Items whose expired value is null match neither filter, so the two lists together may
        // hold fewer items than purchases.
        purchases?.let { list ->
            inactivePurchases = ArrayList(list.filter {
                it.expired == false
            })
            activePurchases = ArrayList(list.filter {
                it.expired == true
            })
        }

    }

    constructor(success: Boolean) : super(success)

}
