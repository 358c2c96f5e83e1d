/*
 * Reads a trip's stop times, its shape string and the nearest stop and stop time from the "data"
 * object, and exposes them through read-only getters. After reading, afterRead finds where the
 * nearest stop falls in the stop times list.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.StopTime2

class StopTimesOfTripResponse : Response() {

    // Index of the nearest stop within the trip's stop times, -1 if not found
    @Transient
    var nearestIndex = -1

    @JsonField("data")
    private var data: TripStopTimesData? = null

    val stopTimes: ArrayList<StopTime2>?
        get() = data?.stopTimes

    val nearestStop: Stop?
        get() = data?.nearestStop

    val nearestStopTime: StopTime2?
        get() = data?.nearestStopTime

    val shape: String?
        get() = data?.shape

    override fun afterRead() {
        super.afterRead()

        // Every stop time is compared by stop id with no early exit, so if the nearest stop
        // appears more than once the last match wins. Example: ids [A, B, A] with nearest A give
        // nearestIndex 2. Stop times without a stop are skipped.
        nearestStop?.let { nearestStop ->
            stopTimes?.let { stopTimes ->
                stopTimes.forEachIndexed { index, stopTime ->
                    stopTime.stop?.let { stop ->
                        if(stop.id == nearestStop.id) {
                            nearestIndex = index
                        }
                    }
                }
            }
        }
    }

    class TripStopTimesData {
        @JsonField("shape")
        var shape: String? = null
            private set

        @JsonField("stop_times")
        var stopTimes: ArrayList<StopTime2>? = null
            private set

        @JsonField("nearest_stop")
        var nearestStop: Stop? = null
            private set

        @JsonField("nearest_stoptime")
        var nearestStopTime: StopTime2? = null
            private set
    }
}
