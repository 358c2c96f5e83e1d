/*
 * Holds one leg of a planned journey as read by Gson, with each field bound to the JSON key named
 * in its SerializedName. Public properties have private setters, so only the parser fills them and
 * other code can only read them. The private fields have no accessor here. The class derives a
 * rounded duration in minutes and walk or non-walk checks from the mode. Its companion maps a
 * route type to an icon.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import it.fenvivo.generic.R

open class PlannerLeg {
    @SerializedName("routeLongName")
    var routeLongName: String? = null
        private set
    @SerializedName("agencyName")
    var agencyName: String? = null
        private set
    @SerializedName("routeColor")
    var routeColor: String? = null
        private set
    @SerializedName("routeType")
    var routeType: Int? = null
        private set
    @SerializedName("alignRule")
    private var alignRule: String? = null
    /**
     * The JSON key here is stop_times while the property is stopTimes; every other key matches its
     * property name.
     */
    @SerializedName("stop_times")
    var stopTimes: ArrayList<StopTime2>? = null
        private set
    @SerializedName("crowding")
    var crowding: Crowding? = null
        private set
    @SerializedName("tripId")
    var tripId: String? = null
        private set
    @SerializedName("agencyTimeZoneOffset")
    private var agencyTimeZoneOffset: Int? = null
    @SerializedName("departureDelay")
    private var departureDelay: Int? = null
    @SerializedName("pathway")
    private var pathway: Boolean? = null
    @SerializedName("transitLeg")
    private var transitLeg: Boolean? = null
    @SerializedName("rentedBike")
    private var rentedBike: Boolean? = null
    @SerializedName("startTime")
    var startTime: Long? = null
        private set
    @SerializedName("distance")
    private var distance: Double? = null
    @SerializedName("mode")
    var mode: String? = null
        private set
    @SerializedName("route")
    var route: String? = null
        private set
    @SerializedName("legGeometry")
    var legGeometry: EncodedPolyline? = null
        private set
    @SerializedName("to")
    var to: GeoPoint? = null
        private set
    @SerializedName("endTime")
    var endTime: Long? = null
        private set
    @SerializedName("realTime")
    private var realTime: Boolean? = null
    @SerializedName("from")
    var from: GeoPoint? = null
        private set
    @SerializedName("duration")
    var duration: Int? = null
        private set
    @SerializedName("arrivalDelay")
    private var arrivalDelay: Int? = null
    @SerializedName("interlineWithPreviousLeg")
    private var interlineWithPreviousLeg: Boolean? = null
    @SerializedName("steps")
    var steps: ArrayList<WalkStep>? = null
        private set
    @SerializedName("boardRule")
    private var boardRule: String? = null
    @SerializedName("routeId")
    var routeId: String? = null
        private set
    @SerializedName("serviceDate")
    private var serviceDate: String? = null
    @SerializedName("agencyId")
    var agencyId: String? = null
        private set
    @SerializedName("headsign")
    var headsign: String? = null
        private set
    @SerializedName("agencyUrl")
    private var agencyUrl: String? = null
    @SerializedName("routeTextColor")
    private var routeTextColor: String? = null

    // duration in minutes, rounded to the nearest minute above 30 seconds; at least 1
    val durationMinutes: Int
        get() {
            // Worked values: duration 155 gives 155/60 = 2 with remainder 35 > 30, so 3. Duration
            // 150 has a remainder of exactly 30 and stays 2. A duration of 45, or a null one,
            // takes the else branch and gives 1.
            var min = duration ?: 0
            if (min >= 60) {
                min /= 60
                // The !! cannot throw here, because min only reaches 60 when duration is non-null.
                if (duration!! % 60 > 30) {
                    min++
                }
            } else {
                min = 1
            }

            return min
        }

    /**
     * A null mode counts as not walking, so isNotWalk is true and isWalk is false.
     */
    val isNotWalk: Boolean
        get() = mode != "WALK"

    val isWalk: Boolean
        get() = mode == "WALK"

    companion object {
        /**
         * Route types 0 and 5 map to the tram icon, 1 to metro, 7 to funicular, 2 to train, and 4
         * and 6 to ferry. Every other value gets the bus icon, including null, which passes the
         * first check and then matches none of the later ones.
         */
        fun getTransportIcon(routeType: Int?): Int {
            var resIcon: Int
            if (routeType != 0 && routeType != 5) {
                if (routeType == 1) {
                    resIcon = R.drawable.ic_route_metro
                } else if (routeType == 7) {
                    resIcon = R.drawable.ic_leg_funicular
                } else if (routeType == 2) {
                    resIcon = R.drawable.ic_route_train
                } else if (routeType == 4 || routeType == 6) {
                    resIcon = R.drawable.ic_route_ferry
                } else {
                    resIcon = R.drawable.ic_route_bus
                }
            } else {
                resIcon = R.drawable.ic_route_tram
            }

            return resIcon
        }
    }
}
