// Stand-in for the transit API (https://transit-api.example/api/v1/): stops, timetables, trips, routes, journeys, places, shops, itineraries, complaints;
// and for the geocoding API (https://maps.googleapis.com/maps/api/geocode/json) that the app falls back to when the device has no geocoder.
package stubs.servers

import com.google.gson.JsonObject
import java.time.LocalDate
import kotlin.math.roundToInt

/** Answers from the [net]work: stops near a point, departures after a time, a trip's stop times, journeys over the lines. */
class TransitApi(private val net: Network, private val accounts: Accounts? = null) : StandIn("api/v1/") {
    /** Favourite stops of the user signed in on the calling device or, signed out, of the device; transit.json gives some users theirs. */
    private val favourites = HashMap<String, LinkedHashSet<NStop>>().apply {
        dataFile("transit.json").getAsJsonObject("favourites")?.entrySet()?.forEach { (user, ids) ->
            put(user, ids.asJsonArray.mapNotNull { net.stop(it.asString) }.toCollection(LinkedHashSet()))
        }
    }
    private fun owner(call: Call) = accounts?.emailOn(call.device) ?: call.device
    private val itineraries = HashMap<String, LinkedHashMap<String, JsonObject>>()
    val complaints = ArrayList<JsonObject>()
    val reservations = ArrayList<JsonObject>()
    private var nextId = 1

    @Synchronized
    override fun answer(call: Call): Answer? {
        call.match("GET", "stops")?.let { return stops(call) }
        call.match("GET", "agency")?.let { return ok(page(call, net.agencies.map { net.agencyJson(it) })) }
        call.match("GET", "routes")?.let {
            val agency = call.param("agency__agency_id")
            return ok(page(call, net.routes.filter { agency == null || it.agency.agencyId == agency }.map { net.routeJson(it) }))
        }
        call.match("GET", "routes/*")?.let { (id) ->
            val route = net.route(id) ?: return notFound("Route $id")
            return ok(obj("data" to net.routeJson(route)))
        }
        call.match("GET", "schedules/route_types")?.let { return ok(page(call, net.routeTypes)) }
        call.match("GET", "schedules/route_types/*/routes")?.let { (type) ->
            if (net.routeTypes.none { it.str("id") == type }) return notFound("Route type $type")
            return ok(page(call, net.routes.filter { it.type.toString() == type }.map { net.routeJson(it) }))
        }
        call.match("GET", "schedules/stops/favourites")?.let {
            return ok(page(call, favourites[owner(call)].orEmpty().map { net.stopJson(it) }))
        }
        call.match("GET", "schedules/stops/*")?.let { (id) ->
            val stop = net.stop(id) ?: return notFound("Stop $id")
            return ok(obj("data" to net.stopJson(stop)))
        }
        call.match("POST", "schedules/stops/*/make_favourite")?.let { (id) ->
            val stop = net.stop(id) ?: return notFound("Stop $id")
            favourites.getOrPut(owner(call)) { LinkedHashSet() }.add(stop)
            return ok(obj("data" to net.stopJson(stop).also { it.addProperty("is_favourite", true) }))
        }
        call.match("POST", "schedules/stops/*/remove_favourite")?.let { (id) ->
            val stop = net.stop(id) ?: return notFound("Stop $id")
            if (favourites[owner(call)]?.remove(stop) != true) return notFound("Favourite stop $id")
            return ok(obj("data" to net.stopJson(stop).also { it.addProperty("is_favourite", false) }))
        }
        call.match("GET", "schedules/stops/*/stop_times")?.let { (id) -> return stopTimes(call, id) }
        call.match("GET", "trips/next")?.let { return nextTrips(call) }
        call.match("GET", "trips/*/stoptimes")?.let { (id) -> return tripStopTimes(call, id) }
        call.match("GET", "schedules/trips/*/realtime_updates")?.let { (id) -> return realtime(id) }
        call.match("GET", "path")?.let { return path(call) }
        call.match("GET", "schedules/places")?.let { return places(call) }
        call.match("GET", "schedules/places/*")?.let { (id) ->
            val place = placeCandidates().firstOrNull { it.str("id") == id } ?: return notFound("Place $id")
            return ok(obj("data" to place))
        }
        call.match("GET", "schedules/ticket_shops")?.let { return shops(call) }
        call.match("GET", "schedules/itineraries")?.let {
            return ok(obj("results" to itineraries[call.device].orEmpty().values.toList()))
        }
        call.match("POST", "schedules/itineraries")?.let { return saveItinerary(call, "IT" + nextId++, 201) }
        call.match("PUT", "schedules/itineraries/*")?.let { (id) ->
            if (itineraries[call.device]?.containsKey(id) != true) return notFound("Itinerary $id")
            return saveItinerary(call, id, 200)
        }
        call.match("DELETE", "schedules/itineraries/*")?.let { (id) ->
            itineraries[call.device]?.remove(id) ?: return notFound("Itinerary $id")
            return Answer(204, "")
        }
        call.match("POST", "schedules/complaints")?.let { return complaint(call) }
        call.match("POST", "schedules/bus_reservations")?.let { return reservation(call) }
        return null
    }

    private fun today(): LocalDate = net.now().toLocalDate()
    private fun nowSeconds(): Int = net.now().toLocalTime().toSecondOfDay()
    private fun date(call: Call): LocalDate = call.param("service_date")?.let { LocalDate.parse(it) } ?: today()

    /** The first of the next seven days after [date] when one of [trips] runs, or null. */
    private fun nextDate(date: LocalDate, trips: List<NTrip>): String? =
        (1L..7L).map { date.plusDays(it) }.firstOrNull { d -> trips.any { it.runsOn(d) } }?.toString()

    private fun stops(call: Call): Answer {
        val lat = call.double("lat") ?: return fail(400, "lat is required", "lat")
        val lon = call.double("lon") ?: return fail(400, "lon is required", "lon")
        val agency = call.param("agency__agency_id")
        val near = net.stopsNear(lat, lon, call.double("radius") ?: 225.0)
            .filter { (stop, _) -> agency == null || net.agenciesAt(stop).any { it.agencyId == agency } }
        return ok(page(call, near.map { (stop, d) -> net.stopJson(stop, d.roundToInt().toDouble()) }))
    }

    private fun matches(trip: NTrip, call: Call): Boolean {
        val route = call.param("route_id")
        val headsign = call.param("headsign")
        return (route == null || trip.route.routeId == route || trip.route.id.toString() == route) &&
            (headsign == null || trip.headsign.equals(headsign, ignoreCase = true))
    }

    private fun stopTimes(call: Call, id: String): Answer {
        val stop = net.stop(id) ?: return notFound("Stop $id")
        val date = date(call)
        val after = call.int("departure_time__gte") ?: if (date == today()) nowSeconds() else 0
        val trips = net.trips.filter { matches(it, call) && it.callAt(stop).let { c -> c != null && c !== it.calls.last() } }
        val departures = trips.filter { it.runsOn(date) }.map { it to it.callAt(stop)!! }
            .filter { it.second.seconds >= after }.sortedBy { it.second.seconds }
        val answer = page(call, departures.map { (t, c) -> net.stopTimeJson(t, c) })
        answer.add("stop", net.stopJson(stop))
        if (departures.isEmpty()) answer.addProperty("next_date", nextDate(date, trips))
        return ok(answer)
    }

    private fun tripStopTimes(call: Call, id: String): Answer {
        val trip = net.trip(id) ?: return notFound("Trip $id")
        val lat = call.double("lat")
        val lon = call.double("lon")
        val nearest = if (lat == null || lon == null) null else trip.calls.minByOrNull { metres(lat, lon, it.stop.lat, it.stop.lon) }
        return ok(obj("data" to obj(
            "shape" to polyline(trip.calls.map { it.stop.lat to it.stop.lon }),
            "stop_times" to trip.calls.map { net.stopTimeJson(trip, it) },
            "nearest_stop" to nearest?.let { net.stopJson(it.stop) },
            "nearest_stoptime" to nearest?.let { net.stopTimeJson(trip, it) },
        )))
    }

    private fun nextTrips(call: Call): Answer {
        val routeId = call.param("route_id") ?: return fail(400, "route_id is required", "route_id")
        net.route(routeId) ?: return notFound("Route $routeId")
        val date = date(call)
        val trips = net.trips.filter { matches(it, call) }
        val lat = call.double("lat")
        val lon = call.double("lon")
        val after = if (date == today()) nowSeconds() else 0
        val next = trips.filter { it.runsOn(date) }.mapNotNull { trip ->
            val at = if (lat == null || lon == null) trip.calls.first() else trip.calls.minByOrNull { metres(lat, lon, it.stop.lat, it.stop.lon) }!!
            if (at.seconds >= after) trip to at else null
        }.sortedBy { it.second.seconds }
        val answer = page(call, next.map { (trip, at) ->
            net.tripJson(trip).also { it.add("departure", obj("stop" to at.stop.name, "time" to Network.clock(at.seconds))) }
        })
        if (next.isEmpty()) answer.addProperty("next_date", nextDate(date, trips))
        return ok(answer)
    }

    private fun realtime(id: String): Answer {
        val trip = net.trip(id) ?: return notFound("Trip $id")
        val now = net.now()
        val secs = now.toLocalTime().toSecondOfDay()
        val calls = trip.calls
        val running = trip.runsOn(now.toLocalDate())
        val (lat, lon) = when {
            !running || secs <= calls.first().seconds -> calls.first().stop.let { it.lat to it.lon }
            secs >= calls.last().seconds -> calls.last().stop.let { it.lat to it.lon }
            else -> {
                val i = calls.indexOfLast { it.seconds <= secs }
                val a = calls[i]
                val b = calls[i + 1]
                val f = (secs - a.seconds).toDouble() / (b.seconds - a.seconds)
                (a.stop.lat + (b.stop.lat - a.stop.lat) * f) to (a.stop.lon + (b.stop.lon - a.stop.lon) * f)
            }
        }
        return ok(obj("data" to obj(
            "trip_id" to trip.tripId,
            "position" to obj("latitude" to lat, "longitude" to lon, "delay" to 0, "time" to Network.clock(secs)),
        )))
    }

    private class Ride(val trip: NTrip, val board: NCall, val alight: NCall)
    private class Option(val rides: List<Ride>, val arrive: Int, val startWalk: Double, val endWalk: Double) {
        val id get() = rides.joinToString("+") { it.trip.tripId + ":" + it.board.stop.stopId + "-" + it.alight.stop.stopId }
        val signature get() = rides.joinToString("+") { it.trip.route.routeId + "/" + it.trip.headsign }
    }

    private fun walk(metres: Double) = (metres / 1.2).roundToInt()

    /** Journeys from [from] to [to] leaving after [start] seconds on [date]: direct rides, else rides with one change. */
    private fun journeys(from: Pair<Double, Double>, to: Pair<Double, Double>, date: LocalDate, start: Int): List<Option> {
        val boards = net.stopsNear(from.first, from.second, 800.0).toMap()
        val alights = net.stopsNear(to.first, to.second, 800.0).toMap()
        val trips = net.trips.filter { it.runsOn(date) }
        val options = ArrayList<Option>()
        fun finish(rides: List<Ride>) {
            val last = rides.last().alight
            val endWalk = alights[last.stop]!!
            options.add(Option(rides, last.seconds + walk(endWalk), boards[rides.first().board.stop]!!, endWalk))
        }
        for (trip in trips) for (b in trip.calls) {
            if (b.stop !in boards || b.seconds < start + walk(boards[b.stop]!!)) continue
            for (a in trip.calls) if (a.sequence > b.sequence && a.stop in alights) finish(listOf(Ride(trip, b, a)))
        }
        if (options.isEmpty()) for (trip in trips) for (b in trip.calls) {
            if (b.stop !in boards || b.seconds < start + walk(boards[b.stop]!!)) continue
            for (k in trip.calls) if (k.sequence > b.sequence) for (other in trips) {
                if (other.route === trip.route) continue
                val c = other.callAt(k.stop) ?: continue
                if (c.seconds < k.seconds + 120) continue
                for (a in other.calls) if (a.sequence > c.sequence && a.stop in alights) finish(listOf(Ride(trip, b, k), Ride(other, c, a)))
            }
        }
        return options.groupBy { it.signature }
            .map { (_, same) -> same.sortedWith(compareBy<Option> { it.arrive }.thenByDescending { it.rides.first().board.seconds }).first() }
            .sortedBy { it.arrive }.take(3)
    }

    private fun epochMs(date: LocalDate, seconds: Int) = date.atStartOfDay(net.zone).plusSeconds(seconds.toLong()).toInstant().toEpochMilli()

    private fun place(name: String, lat: Double, lon: Double, stop: NStop? = null) =
        obj("name" to name, "lat" to lat, "lon" to lon, "stopId" to stop?.stopId, "stopCode" to stop?.code)

    private fun walkLeg(date: LocalDate, from: JsonObject, to: JsonObject, start: Int, metres: Double): JsonObject {
        val end = start + walk(metres)
        return obj(
            "mode" to "WALK", "from" to from, "to" to to, "startTime" to epochMs(date, start), "endTime" to epochMs(date, end),
            "duration" to end - start, "distance" to metres.roundToInt(), "transitLeg" to false,
            "legGeometry" to obj("points" to polyline(listOf(from.num("lat")!! to from.num("lon")!!, to.num("lat")!! to to.num("lon")!!))),
            "steps" to listOf(obj("streetName" to startName(from), "lat" to from.num("lat"), "lon" to from.num("lon"), "distance" to metres.roundToInt())),
        )
    }

    /** The stop a walk starts from, else the named place or stop nearest to where it starts. */
    private fun startName(from: JsonObject): String {
        if (from.str("stopId") != null) return from.str("name")!!
        val (lat, lon) = from.num("lat")!! to from.num("lon")!!
        return (net.places.map { it.str("name")!! to metres(lat, lon, it.num("lat")!!, it.num("lon")!!) } +
            net.stops.map { it.name to metres(lat, lon, it.lat, it.lon) }).minBy { it.second }.first
    }

    private fun rideLeg(date: LocalDate, ride: Ride, showStopTimes: Boolean): JsonObject {
        val r = ride.trip.route
        val calls = ride.trip.calls.filter { it.sequence in ride.board.sequence..ride.alight.sequence }
        val distance = calls.zipWithNext { a, b -> metres(a.stop.lat, a.stop.lon, b.stop.lat, b.stop.lon) }.sum()
        val leg = obj(
            "mode" to if (r.type == 2) "RAIL" else "BUS", "transitLeg" to true,
            "from" to ride.board.stop.let { place(it.name, it.lat, it.lon, it) }, "to" to ride.alight.stop.let { place(it.name, it.lat, it.lon, it) },
            "startTime" to epochMs(date, ride.board.seconds), "endTime" to epochMs(date, ride.alight.seconds),
            "duration" to ride.alight.seconds - ride.board.seconds, "distance" to distance.roundToInt(),
            "route" to r.shortName, "routeId" to r.routeId, "routeLongName" to r.longName, "routeColor" to r.color,
            "routeType" to r.type, "agencyId" to r.agency.agencyId, "agencyName" to r.agency.name,
            "headsign" to ride.trip.headsign, "tripId" to ride.trip.tripId, "serviceDate" to date.toString().replace("-", ""),
            "legGeometry" to obj("points" to polyline(calls.map { it.stop.lat to it.stop.lon })),
        )
        if (showStopTimes) leg.add("stop_times", json(calls.map { net.stopTimeJson(ride.trip, it) }))
        return leg
    }

    private fun itineraryJson(o: Option, from: Pair<Double, Double>, to: Pair<Double, Double>, date: LocalDate, showStopTimes: Boolean): JsonObject {
        val origin = place("Origin", from.first, from.second)
        val destination = place("Destination", to.first, to.second)
        val first = o.rides.first().board
        val last = o.rides.last().alight
        val legs = ArrayList<JsonObject>()
        legs.add(walkLeg(date, origin, place(first.stop.name, first.stop.lat, first.stop.lon, first.stop), first.seconds - walk(o.startWalk), o.startWalk))
        o.rides.forEach { legs.add(rideLeg(date, it, showStopTimes)) }
        legs.add(walkLeg(date, place(last.stop.name, last.stop.lat, last.stop.lon, last.stop), destination, last.seconds, o.endWalk))
        val start = first.seconds - walk(o.startWalk)
        return obj(
            "id" to o.id, "startTime" to epochMs(date, start), "endTime" to epochMs(date, o.arrive),
            "duration" to o.arrive - start, "legs" to legs,
        )
    }

    private class Plan(val from: Pair<Double, Double>, val to: Pair<Double, Double>, val date: LocalDate, val start: Int)

    private fun planOf(call: Call): Plan? {
        val from = call.point("fromPlace") ?: return null
        val to = call.point("toPlace") ?: return null
        val date = call.param("date")?.let { LocalDate.parse(it) } ?: today()
        val start = call.param("time")?.let { Network.seconds(it) } ?: if (date == today()) nowSeconds() else 0
        return Plan(from, to, date, start)
    }

    private fun path(call: Call): Answer {
        val p = planOf(call) ?: return fail(400, "fromPlace and toPlace are required (lat,lon)", "fromPlace")
        val options = journeys(p.from, p.to, p.date, p.start)
        val showStopTimes = call.param("showStopTimes") == "true"
        return ok(obj("data" to obj("plan" to obj(
            "date" to epochMs(p.date, p.start),
            "itineraries" to options.map { itineraryJson(it, p.from, p.to, p.date, showStopTimes) },
        ))))
    }

    private fun saveItinerary(call: Call, id: String, status: Int): Answer {
        val wanted = call.param("itinerary_id") ?: return fail(400, "itinerary_id is required", "itinerary_id")
        val p = planOf(call) ?: return fail(400, "fromPlace and toPlace are required (lat,lon)", "fromPlace")
        val option = journeys(p.from, p.to, p.date, p.start).firstOrNull { it.id == wanted }
            ?: return fail(400, "Itinerary $wanted is not a journey from there at that time", "itinerary_id")
        val departure = p.date.atStartOfDay(net.zone).plusSeconds(option.rides.first().board.seconds.toLong())
        val saved = obj(
            "id" to id, "trip_id" to id, "transit_trip_id" to option.rides.first().trip.tripId,
            "date" to obj(
                "year" to departure.year, "month" to departure.monthValue - 1, "dayOfMonth" to departure.dayOfMonth,
                "hourOfDay" to departure.hour, "minute" to departure.minute, "second" to 0,
            ),
            "itinerary" to itineraryJson(option, p.from, p.to, p.date, false),
        )
        itineraries.getOrPut(call.device) { LinkedHashMap() }[id] = saved
        return ok(obj("data" to saved), status)
    }

    private fun placeCandidates(): List<JsonObject> =
        net.places.map {
            placeJson(it.str("id")!!, it.str("name")!!, it.str("area")!!, it.str("type")!!, it.num("lat")!!, it.num("lon")!!)
        } + net.stops.map { placeJson("stop:" + it.stopId, it.name, "Stop " + it.code, "stop", it.lat, it.lon) }

    private fun placeJson(id: String, name: String, secondary: String, type: String, lat: Double, lon: Double) = obj(
        "id" to id, "primary_text" to name, "secondary_text" to secondary, "place_type" to type, "num_hits" to 1, "provider" to 0,
        "geometry" to obj(
            "location" to obj("lat" to lat, "lng" to lon),
            // the area that frames the place: about 200 m around it
            "viewport" to obj("northeast" to obj("lat" to lat + 0.002, "lng" to lon + 0.002),
                "southwest" to obj("lat" to lat - 0.002, "lng" to lon - 0.002)),
        ),
    )

    private fun places(call: Call): Answer {
        val text = call.param("search") ?: return fail(400, "search is required", "search")
        val ne = call.point("ne_bound")
        val sw = call.point("sw_bound")
        val found = placeCandidates().filter { p ->
            val loc = p.getAsJsonObject("geometry").getAsJsonObject("location")
            val lat = loc.num("lat")!!
            val lon = loc.num("lng")!!
            p.str("primary_text")!!.contains(text.trim(), ignoreCase = true) &&
                (ne == null || sw == null || (lat in sw.first..ne.first && lon in sw.second..ne.second))
        }
        val limit = if (call.param("more_results") == "True") 20 else 5
        return ok(obj("count" to found.size, "next" to null, "previous" to null, "results" to found.take(limit)))
    }

    private fun shops(call: Call): Answer {
        val lat = call.double("lat") ?: return fail(400, "lat is required", "lat")
        val lon = call.double("lon") ?: return fail(400, "lon is required", "lon")
        val radius = call.double("radius") ?: 225.0
        val agency = call.param("agency__agency_id")
        val near = net.shops.filter { agency == null || it.str("agency") == agency }
            .map { it to metres(lat, lon, it.num("lat")!!, it.num("lon")!!) }
            .filter { it.second <= radius }.sortedBy { it.second }
        return ok(page(call, near.map { (shop, d) -> shop.deepCopy().also { it.addProperty("distance", d.roundToInt()) } }))
    }

    /** A stop booked for a line and headsign that call there. */
    private fun reservation(call: Call): Answer {
        val stop = call.param("stop_id")?.let { net.stop(it) } ?: return fail(400, "Unknown stop", "stop_id")
        val trip = net.trips.firstOrNull { matches(it, call) && it.callAt(stop) != null }
            ?: return fail(400, "No trip of that line and headsign calls at ${stop.name}", "route_id")
        val reservation = obj(
            "id" to reservations.size + 1, "stop" to stop.name, "route" to trip.route.shortName,
            "headsign" to trip.headsign, "message" to call.param("message"),
        )
        reservations.add(reservation)
        return ok(obj("data" to reservation), 201)
    }

    private fun complaint(call: Call): Answer {
        val message = call.param("message") ?: return fail(400, "message is required", "message")
        val agency = call.param("agency_id")?.let { net.agency(it) } ?: return fail(400, "Unknown agency", "agency_id")
        // the app names the route by its id or, from a trip's detail, by its long name
        val route = call.param("route_id")?.let { id -> net.route(id) ?: net.routes.firstOrNull { it.longName == id } }
        if (route == null || route.agency !== agency) return fail(400, "Unknown route for ${agency.name}", "route_id")
        val complaint = obj(
            "id" to complaints.size + 1, "message" to message, "agency" to agency.name, "route" to route.shortName,
            "headsign" to call.param("headsign"), "trip_id" to call.param("trip_id"), "contact_email" to call.param("contact_email"),
        )
        complaints.add(complaint)
        return ok(obj("data" to complaint), 201)
    }
}

/** Geocoding over the [net]work's named places and stops: `latlng` gives the nearest, `address` those whose names match. */
class Geocoding(private val net: Network) : StandIn("maps/api/") {
    private class Named(val name: String, val area: String?, val lat: Double, val lon: Double)

    private fun named() = net.places.map { Named(it.str("name")!!, it.str("area"), it.num("lat")!!, it.num("lon")!!) } +
        net.stops.map { Named(it.name, null, it.lat, it.lon) }

    /**
     * Google's Geocoding API requires a key parameter and answers REQUEST_DENIED without a valid
     * one, but this stub reads no key, so every call that reaches it gets an answer.
     */
    override fun answer(call: Call): Answer? {
        call.match("GET", "geocode/json") ?: return null
        val at = call.point("latlng")
        val found = if (at != null) {
            // For latlng, Google's reverse geocoding usually returns several results, from the
            // most specific address out to the country. This stub returns at most one: the nearest
            // named place or stop, however far away it is. It gives ZERO_RESULTS only when the
            // network has no places and no stops at all.
            listOfNotNull(named().minByOrNull { metres(at.first, at.second, it.lat, it.lon) })
        } else {
            val text = call.param("address")?.trim() ?: return fail(400, "address or latlng is required", "address")
            // Google parses a free-form address and geocodes it. This stub only keeps places and
            // stops whose names contain the trimmed text, ignoring case, so a full street address,
            // or a name with a town appended, finds nothing here.
            named().filter { it.name.contains(text, ignoreCase = true) }
        }
        // Each result here carries only formatted_address, address_components and
        // geometry.location. Google's results also carry fields such as place_id, types and
        // geometry.location_type, which this stub leaves out.
        return ok(obj(
            "status" to if (found.isEmpty()) "ZERO_RESULTS" else "OK",
            "results" to found.map { n ->
                obj(
                    "formatted_address" to listOfNotNull(n.name, n.area).joinToString(", "),
                    "address_components" to listOfNotNull(
                        obj("long_name" to n.name, "short_name" to n.name, "types" to listOf("route")),
                        n.area?.let { obj("long_name" to it, "short_name" to it, "types" to listOf("locality", "political")) },
                    ),
                    "geometry" to obj("location" to obj("lat" to n.lat, "lng" to n.lon)),
                )
            },
        ))
    }
}
