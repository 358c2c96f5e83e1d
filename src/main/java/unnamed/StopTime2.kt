/*
 * Holds one stop time filled by Gson from the serialized names in its annotations. The stop, trip,
 * scheduled and realtime arrival and advice are exposed. The other fields are stored but have no
 * accessors here. hasRealtimeArrival and isPrecise answer the two checks callers make on the
 * realtime data.
 */
package unnamed

import com.google.gson.annotations.SerializedName

import it.fenvivo.generic.model.infomobile.Stop

/**
 * Stop time record filled from the keys named in its annotations; only a few fields are readable.
 */
class StopTime2 {

    companion object

    @SerializedName("id")
    private var stopTimeId: Int = 0

    @SerializedName("stop")
    @JvmField
    var stop: Stop? = null

    @SerializedName("arrival_time")
    @JvmField
    var arrivalTime: String? = null

    @SerializedName("departure_time")
    private var departureTime: String? = null

    @SerializedName("stop_sequence")
    private var stopSequence: Int = 0

    @SerializedName("stop_headsign")
    private var stopHeadsign: String? = null

    @SerializedName("trip")
    @JvmField
    var trip: Trip3? = null

    @SerializedName("pickup_type")
    private var pickupType: Any? = null

    @SerializedName("drop_off_type")
    private var dropOffType: Any? = null

    @SerializedName("realtime_arrival")
    @JvmField
    var realtimeArrival: String? = null

    @SerializedName("realtime_precision")
    private var realtimePrecision: String? = null

    @SerializedName("advice")
    @JvmField
    var advice: String? = null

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

    fun hasRealtimeArrival(): Boolean {
        // Treats both null and an empty string as having no realtime value.
        return !realtimeArrival.isNullOrEmpty()
    }

    fun isPrecise(): Boolean {
        // Anything other than exactly COARSE counts as precise, including a missing precision, so
        // a null value returns true.
        return realtimePrecision != "COARSE"
    }

}
