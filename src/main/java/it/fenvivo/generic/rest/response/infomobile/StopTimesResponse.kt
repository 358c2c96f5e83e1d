/*
 * Reads stop times for a stop, plus an optional next service date. afterRead parses that date for
 * display. It then collects the distinct routes of the stop times and, when there is more than
 * one, builds an insertion-ordered map from each route to its stop times.
 */
package it.fenvivo.generic.rest.response.infomobile

import it.fenvivo.generic.rest.response.base.BaseListResponse
import java.util.Date
import java.util.LinkedHashMap
import unnamed.DateUtils
import unnamed.JsonField
import unnamed.Route
import unnamed.StopTime2

class StopTimesResponse : BaseListResponse() {

    @JsonField("results")
    var results: ArrayList<StopTime2>? = null
        private set

    @JsonField("next_date")
    var nextDate: String? = null
        private set

    @JsonField("next_service")
    private var nextService: NextTripsResponse.NextService? = null

    @Transient
    var displayDate: String? = null
        private set

    @Transient
    var date: Date? = null
        private set

    var multipleTrips = false
        private set

    /**
     * Stays null unless afterRead finds more than one distinct route.
     */
    var tripsByRoute: LinkedHashMap<Route, List<StopTime2>>? = null

    override fun afterRead() {
        super.afterRead()

        if(!nextDate.isNullOrEmpty()) {
            date = DateUtils.parseDate(nextDate!!, "yyyy-MM-dd")
            displayDate = DateUtils.formatDate(date!!, "dd/MM/yyyy")
        }

        // distinct relies on Route equality; a stop time without a trip or route contributes null,
        // which counts as one distinct entry.
        val reachableRoutes = results?.map { it.trip?.route }?.distinct()

        // Null results give false. Example: routes [R1, R1, R2] reduce to [R1, R2], size 2, so
        // multipleTrips is true.
        multipleTrips = reachableRoutes?.let { it.size > 1 } ?: false

        // Group the stop times by route when more than one route serves the stop
        if(multipleTrips) {
            tripsByRoute = LinkedHashMap()
            reachableRoutes?.let { reachableRoutes ->
                reachableRoutes.forEach { route ->
                    val routeTrips = results?.filter { it.trip?.route == route }
                    routeTrips?.let { routeTrips ->
                        tripsByRoute?.let { tripsByRoute ->
                            route?.let { tripsByRoute[it] = routeTrips }
                        }
                    }
                }
            }
        }
    }
}
