/*
 * Mutable model of one journey leg, built either from a timetable trip with its stop times or from
 * a planner leg. Both constructors copy the source data into plain fields, and the planner path
 * marks walking legs inactive through resetStates. When passed true, status setters such as
 * setOnboard mark the leg active and call resetStates. Equality compares only the leg id against
 * text values or strings.
 */
package unnamed

import it.fenvivo.generic.model.infomobile.Agency

class JourneyLeg {

    var legId: String? = null
    var index: Int = 0
    var label: String? = null
    var hidden: Boolean = false
    var enabled: Boolean = false
    var durationMinutes: Int? = null
    var origin: GeoPoint? = null
    var destination: GeoPoint? = null
    var active: Boolean = false
        set(value) {
            field = value
            if (value) {
                resetStates(false)
            }
        }

    var agencyName: String? = null
    var shortName: String? = null
    var headsign: String? = null
    var stopTimes: ArrayList<StopTime2>? = ArrayList()
    var tripNote: String? = null

    /**
     * Trip legs start active. The stop list is copied, so later changes to the caller's list do
     * not reach this leg.
     */
    constructor(trip: Trip3, stopTimes: ArrayList<StopTime2>) {
        this.active = true
        // Aggiorna dati orario
        this.agencyName = (if (trip.route != null && trip.route?.agency != null) trip.route!!.agency!!.name else null)
        val agencyId = trip.route?.agency?.id
        this.shortName = trip.route?.shortName
        this.headsign = trip.route?.longName
        this.stopTimes = ArrayList<StopTime2>(stopTimes)

        this.tripNote = trip.headsign
        val routeId = trip.route?.id
    }

    constructor(pl: PlannerLeg) {
        this.durationMinutes = pl.durationMinutes

        val travelMode = pl.mode
        this.origin = pl.from
        this.destination = pl.to
        this.agencyName = pl.agencyName
        this.shortName = pl.route
        this.headsign = pl.routeLongName
        // A null stop list from the planner stays null rather than becoming an empty list.
        this.stopTimes = if (pl.stopTimes != null) ArrayList<StopTime2>(pl.stopTimes!!) else null
        this.tripNote = pl.headsign

        val tripId = pl.tripId
        val routeId = pl.routeId

        // Walk legs end up inactive: isNotWalk is false here, and resetStates(true) below clears
        // active again.
        this.active = pl.isNotWalk

        resetStates(pl.isWalk)
    }


    /**
     * Examples: 150 minutes gives 2 with remainder 30, which is not over 30, so the result is 2.
     * 151 minutes gives 3. Anything under 60, including a null duration, gives 1.
     */
    val durationHours: Int
        // durata arrotondata all'ora intera più vicina, minimo un'ora.
        get() {
            val roundedDuration = if (durationMinutes!= null) durationMinutes else 0
             return if (roundedDuration!! >= 60) {
                 val rh = roundedDuration / 60
                val min = roundedDuration % 60

                if (min > 30) rh + 1
                else rh
            } else {
                 1
            }
        }


    fun setDurationMinutes(s: Int) {
    }

    fun setOnboard(value: Boolean) {

        if (value) {
            this.active = true
            resetStates(false)
        }
    }

    fun setOffboard(value: Boolean) {

        if (value) {
            this.active = true
            resetStates(false)
        }
    }

    fun setTransfer(value: Boolean) {
        if (value) {
            this.active = true
            resetStates(false)
        }
    }

    fun  setArriving(value: Boolean) {


        if (value) {
            this.active = true
            resetStates(false)
        }
    }

    fun setDeparting(value: Boolean) {

        if (value) {
            this.active = true
            resetStates(false)
        }
    }

    fun setSkipped(value: Boolean) {

        if (value) {
            this.active = true
            resetStates(false)
        }
    }


    fun  setCancelled(value: Boolean) {

        if (value) {
            this.active = true
            resetStates(false)
        }
    }

    fun setDelayed(value: Boolean) {

        if (value) {
            this.active = true
            resetStates(false)
        }
    }

    /**
     * Only hidden legs take the new enabled value; visible legs keep theirs.
     */
    fun setEnabledIfHidden(value: Boolean) {
        if (this.hidden) {
            this.enabled = value
        }
    }

    fun setTracked(value: Boolean) {
    }

    /**
     * Only planned = true changes state: active is cleared, and each status setter is called with
     * false.
     */
    fun resetStates(planned: Boolean) {


        if (planned) {
            this.active = false
            this.setOnboard(false)
            this.setDelayed(false)
            this.setCancelled(false)
            this.setSkipped(false)
            this.setTransfer(false)
            this.setOffboard(false)
            this.setDeparting(false)
            this.setArriving(false)
        }
    }


    /**
     * A leg with a null or empty legId equals nothing, not even itself. Otherwise it matches a
     * TextValue with the same value or an equal String, and never another JourneyLeg.
     */
    override fun equals(obj: Any?): Boolean {
        return if (this.legId != null && !this.legId!!.isEmpty()) {
            if (obj is TextValue) {
                obj.value == this.legId
            } else if (obj is String) {
                obj == this.legId
            } else {
               false
            }
        } else {
            false
        }
    }
    /**
     * A constant hash stays consistent with equals, whatever legId holds.
     */
    override fun hashCode(): Int {
        return 5
    }





}
