package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.BaseListResponse

import unnamed.JsonField
import unnamed.Purchase

/**
 * Splits "results" into two lists after reading. Both lists stay null when "results" is absent.
 */
class PurchasesResponse : BaseListResponse {

    @JsonField("results")
    var purchases: ArrayList<Purchase>? = null
        private set

    var enabled: Boolean? = null
    var inactivePurchases: ArrayList<Purchase>? = null
    var activePurchases: ArrayList<Purchase>? = null

    constructor() : super()

    override fun afterRead() {
        super.afterRead()

        // A purchase whose expired flag is null lands in neither list.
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
