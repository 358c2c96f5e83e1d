package unnamed

import it.fenvivo.generic.model.infomobile.Stop

/**
 * Stop time record filled from the keys named in its annotations; only a few fields have getters.
 */
class StopTime2 {

    companion object

    @f90("id")
    private var stopTimeId: Int = 0

    @f90("stop")
    private var stop: Stop? = null

    @f90("arrival_time")
    private var arrivalTime: String? = null

    @f90("departure_time")
    private var departureTime: String? = null

    @f90("stop_sequence")
    private var stopSequence: Int = 0

    @f90("stop_headsign")
    private var stopHeadsign: String? = null

    @f90("trip")
    private var trip: Trip3? = null

    @f90("pickup_type")
    private var pickupType: Any? = null

    @f90("drop_off_type")
    private var dropOffType: Any? = null

    @f90("realtime_arrival")
    private var realtimeArrival: String? = null

    @f90("realtime_precision")
    private var realtimePrecision: String? = null

    @f90("advice")
    private var advice: String? = null

    fun getAdvice(): String? {
        return advice
    }

    fun getArrivalTime(): String? {
        return arrivalTime
    }

    fun getRealtimeArrival(): String? {
        return realtimeArrival
    }

    fun getStop(): Stop? {
        return stop
    }

    fun getTrip(): Trip3? {
        return trip
    }

    /**
     * An empty string counts as having no realtime arrival.
     */
    fun hasRealtimeArrival(): Boolean {
        return !realtimeArrival.isNullOrEmpty()
    }

    /**
     * Any value other than "COARSE", including null when no precision came back, counts as
     * precise.
     */
    fun isPrecise(): Boolean {
        return realtimePrecision != "COARSE"
    }

}
