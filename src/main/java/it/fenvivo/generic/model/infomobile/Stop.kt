/*
 * A locally stored stop record filled from JSON keys, with position, vehicle type, accessibility,
 * favourite flags and incoming routes. Equality depends only on stopId, and the companion maps
 * vehicle-type codes to stop icons.
 */
package it.fenvivo.generic.model.infomobile

import android.content.Context

import io.objectbox.annotation.Entity

import it.fenvivo.generic.R

import java.util.ArrayList

import unnamed.JsonField
import unnamed.Route

/**[Entity]
 * Stop
 */
@Entity
class Stop {
    @JsonField("stop_id")
    var stopId: String? = null

    @JsonField("id")
    var id: Long = 0

    @JsonField("name")
    var name: String? = null

    @JsonField("code")
    var code: String? = null

    @JsonField("desc")
    var desc: String? = null
        private set

    @JsonField("lat")
    var lat: Double? = null

    @JsonField("lon")
    var lon: Double? = null

    @JsonField("point")
    var point: String? = null
        private set

    @JsonField("vehicle_type")
    var vehicleType: Int? = 0
        private set

    @JsonField("rt_stop_code")
    var rtStopCode: String? = null
        private set

    @JsonField("distance")
    var distance: Double? = 0.0
        private set

    @JsonField("extra_data")
    private var extraData: ExtraData? = null

    @JsonField("display_name")
    var displayName: String? = null
        private set
    @JsonField("accessibility")
    var accessibility: Int? = null
        private set

    @JsonField("favoutite_state_saved")
    var favouriteStateSaved: Boolean = true

    @JsonField("is_favourite")
    var isFavourite = false

    @JsonField("incoming_routes")
    var incomingRoutes: ArrayList<Route>? = null

    fun getLabel(ctx: Context) : String = ""

    /**
     * Only stopId is compared, so two stops with the same stopId are equal even if their other
     * fields differ, and two stops with null stopId are equal too.
     */
    override fun equals(other: Any?): Boolean {
        return other is Stop && other.stopId == stopId
    }

    override fun hashCode(): Int {
        return 2
    }

    val unknownVehicleType: Int?
        get() = null

    class ExtraData{
        @JsonField("accessibility")
        private var accessibility: Int? = null
    }

    companion object{
        /**
         * Accessibility codes run from 0 (not accessible) through 1 (with helper) to 2
         * (accessible).
         */
        const val ACCESSIBILITY_ACCESSIBLE = 2
        const val ACCESSIBILITY_WITH_HELPER = 1
        const val ACCESSIBILITY_NOT_ACCESSIBLE = 0

        /**
         * The icon lookup below compares against these values as literal numbers.
         */
        const val VEHICLE_TYPE_TRAM = 0
        const val VEHICLE_TYPE_RAIL = 2
        const val VEHICLE_TYPE_SUBWAY = 1
        const val VEHICLE_TYPE_CABLE_CAR = 5
        const val VEHICLE_TYPE_GONDOLA = 6
        const val VEHICLE_TYPE_FUNICULAR = 7
        const val VEHICLE_TYPE_BUS = 3
        const val VEHICLE_TYPE_FERRY = 4

        // Returns the drawable resource id for the given vehicle type.
        fun getVehicleIcon(vehicleType: Int?): Int {
            return if (vehicleType != null && vehicleType == 0 || vehicleType != null && vehicleType == 5) {
                R.drawable.ic_stop_tram
            } else if (vehicleType != null && vehicleType == 1) {
                R.drawable.ic_stop_metro
            } else if (vehicleType != null && vehicleType == 7) {
                R.drawable.ic_stop_funicular
            } else if (vehicleType != null && vehicleType == 2) {
                R.drawable.ic_stop_train
            } else if (vehicleType != null && vehicleType == 4 || vehicleType != null && vehicleType == 6) {
                R.drawable.ic_stop_ferry
            } else {
                R.drawable.ic_stop_bus
            }
        }
    }
}
