/*
 * Carries one indication for a trip tracker: a status and a code, each -1 until set, plus a
 * message, the journey legs it refers to, an active flag and the tracker location. Callers set
 * status and code through the mark and set helpers and test them through the matching properties.
 */
package it.fenvivo.generic.model.planner.tripassistant.tracker

import unnamed.JourneyLeg

open class TripIndication {

    var status: Int
    var message : String? = null
    var legs : ArrayList<JourneyLeg>? = null
    var code: Int
    var active: Boolean = false
    var location : TrackerLocation? = null

    constructor() {
        status = -1
        code = -1
    }

    /**
     * The legs list is copied into a new ArrayList, but the legs themselves and the location are
     * shared with the source.
     */
    constructor(indication: TripIndication) {
        status = -1
        code = -1
        status = indication.status
        message = indication.message
        legs = indication.legs?.let { ArrayList(it) }
        code = indication.code
        active = indication.active
        location = indication.location
    }


    /**
     * Creates the list on first use and appends in argument order.
     */
    fun addLegs(vararg legList:JourneyLeg) {
        if(this.legs == null)
            this.legs = ArrayList()

        this.legs?.addAll(legList)
    }

    /**
     * Null when there are no legs or too few, rather than throwing.
     */
    val firstLeg: JourneyLeg?
        get() = legs?.getOrNull(0)

    val secondLeg: JourneyLeg?
        get() = legs?.getOrNull(1)


    val isStatusSet: Boolean
        get() = status != -1

    val isStatusZero: Boolean
        get() = status == STATUS_ZERO

    val isStatusFive: Boolean
        get() = status == STATUS_FIVE

    val isStatusTen: Boolean
        get() = status == STATUS_TEN

    val isStatusFifteen: Boolean
        get() = status == STATUS_FIFTEEN

    fun markStatusZero() {
        status = STATUS_ZERO
    }

    fun markStatusFive() {
        status = STATUS_FIVE
    }

    fun markStatusTen() {
        status = STATUS_TEN
    }

    fun markStatusFifteen() {
        status = STATUS_FIFTEEN
    }

    fun setCodeTwentySix() {
        code = CODE_TWENTY_SIX
    }

    fun setCodeFourFiftySix() {
        code = CODE_FOUR_FIVE_SIX
    }

    companion object {
        const val STATUS_ZERO = 0
        const val STATUS_FIVE = 5
        const val STATUS_TEN = 10
        const val STATUS_FIFTEEN = 15
        const val CODE_TWENTY_SIX = 26
        const val CODE_FOUR_FIVE_SIX = 456
    }
}
