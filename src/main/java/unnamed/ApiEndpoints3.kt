/*
 * Builds the absolute URLs of the transit API endpoints. Each private path is a getter that calls
 * toAbsoluteUrl on every read, so nothing is cached and each URL is rebuilt from the current
 * ServerHosts result. Fixed endpoints are exposed through public read-only properties that only
 * forward to the private ones. Endpoints that need an id are templates holding %s or %d, which the
 * get...Url functions fill with String.format.
 */
package unnamed

class ApiEndpoints3 {

    companion object {
        /**
         * Collection endpoints without placeholders; the relative part is appended to the base
         * inside toAbsoluteUrl before ServerHosts.url receives it.
         */
        private val stopsPath: String get() = toAbsoluteUrl("stops/")
        private val nextStoptimesPath: String get() = toAbsoluteUrl("next_stoptimes/")
        private val pathPath: String get() = toAbsoluteUrl("path/")
        private val agencyPath: String get() = toAbsoluteUrl("agency/")
        private val routesPath: String get() = toAbsoluteUrl("routes/")
        private val nextTripsPath: String get() = toAbsoluteUrl("trips/next/")

        private val favouriteStopsPath: String get() =
            toAbsoluteUrl("schedules/stops/favourites/")
        private val complaintsPath: String get() = toAbsoluteUrl("schedules/complaints/")
        private val busReservationsPath: String get() =
            toAbsoluteUrl("schedules/bus_reservations/")
        private val ticketShopsPath: String get() = toAbsoluteUrl("schedules/ticket_shops/")
        private val itinerariesPath: String get() = toAbsoluteUrl("schedules/itineraries/")
        private val routeTypesPath: String get() = toAbsoluteUrl("schedules/route_types/")
        private val placesPath: String get() = toAbsoluteUrl("schedules/places/")

        /**
         * From here on the paths are format templates. The %s is left inside the string returned
         * by toAbsoluteUrl and is filled only later by the matching get...Url function, so reading
         * one of these properties directly yields a URL with a literal placeholder.
         */
        private val tripStoptimesPath: String get() = toAbsoluteUrl("trips/%s/stoptimes/")
        private val makeFavouritePath: String get() =
            toAbsoluteUrl("schedules/stops/%s/make_favourite/")
        private val removeFavouritePath: String get() =
            toAbsoluteUrl("schedules/stops/%s/remove_favourite/")
        private val realtimeUpdatesPath: String get() =
            toAbsoluteUrl("schedules/trips/%s/realtime_updates/")
        private val routeDetailPath: String get() = toAbsoluteUrl("routes/%s/")
        private val stopTimesPath: String get() = toAbsoluteUrl("schedules/stops/%s/stop_times/")
        private val stopDetailPath: String get() = toAbsoluteUrl("schedules/stops/%s/")
        private val itineraryDetailPath: String get() =
            toAbsoluteUrl("schedules/itineraries/%s/")
        /**
         * Uses %d instead of %s, so it needs the Long taken by getRouteTypeRoutesUrl; a String
         * argument here would throw IllegalFormatConversionException. Unlike the other paths it
         * ends without a slash.
         */
        private val routeTypeRoutesPath: String get() =
            toAbsoluteUrl("schedules/route_types/%d/routes")
        private val placeDetailPath: String get() = toAbsoluteUrl("schedules/places/%s/")

        /**
         * Every path is resolved against the same base each time it is read, so the server setting
         * (ServerHosts) applies as soon as it is set.
         */
        private fun toAbsoluteUrl(url: String): String {
            return ServerHosts.url("https://transit-api.example/api/v1/$url")
        }

        /**
         * The public properties below are getters too, so callers get a freshly built URL on every
         * access.
         */
        val agency: String
            get() = agencyPath

        val busReservations: String
            get() = busReservationsPath

        val complaints: String
            get() = complaintsPath

        val favouriteStops: String
            get() = favouriteStopsPath

        val places: String
            get() = placesPath

        val nextStoptimes: String
            get() = nextStoptimesPath

        val nextTrips: String
            get() = nextTripsPath

        val path: String
            get() = pathPath

        val itineraries: String
            get() = itinerariesPath

        val routeTypes: String
            get() = routeTypesPath

        val routes: String
            get() = routesPath

        val stops: String
            get() = stopsPath

        val ticketShops: String
            get() = ticketShopsPath

        /**
         * Each get...Url function formats its template with one argument; for example
         * getStopDetailUrl("42") turns the segment "schedules/stops/%s/" into
         * "schedules/stops/42/" within the absolute URL.
         */
        fun getMakeFavouriteUrl(stopId: String): String {
            return String.format(makeFavouritePath, stopId)
        }

        fun getPlaceDetailUrl(placeId: String): String {
            return String.format(placeDetailPath, placeId)
        }

        fun getRealtimeUpdatesUrl(trip: String): String {
            return String.format(realtimeUpdatesPath, trip)
        }

        fun getRemoveFavouriteUrl(stopId: String): String {
            return String.format(removeFavouritePath, stopId)
        }

        fun getRouteDetailUrl(routeId: String): String {
            return String.format(routeDetailPath, routeId)
        }

        /**
         * The Long fills the %d of routeTypeRoutesPath, so 3 gives a URL ending in
         * "schedules/route_types/3/routes".
         */
        fun getRouteTypeRoutesUrl(trip: Long): String {
            return String.format(routeTypeRoutesPath, trip)
        }

        fun getStopTimesUrl(stopId: String): String {
            return String.format(stopTimesPath, stopId)
        }

        fun getStopDetailUrl(stopId: String): String {
            return String.format(stopDetailPath, stopId)
        }

        fun getTripStoptimesUrl(trip: String): String {
            return String.format(tripStoptimesPath, trip)
        }

        fun getItineraryDetailUrl(itineraryToUpdateId: String): String {
            return String.format(itineraryDetailPath, itineraryToUpdateId)
        }
    }
}
