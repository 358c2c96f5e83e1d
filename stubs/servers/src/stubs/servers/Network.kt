// Stand-in for the app's servers: the transit network (stubs/servers/data/transit.json) the transit API and the tickets backend answer from.
package stubs.servers

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

class NAgency(val id: Int, val agencyId: String, val name: String, val json: JsonObject)
class NStop(val id: Long, val stopId: String, val code: String, val name: String, val lat: Double, val lon: Double)
class NRoute(
    val id: Long, val routeId: String, val agency: NAgency, val type: Int,
    val shortName: String, val longName: String, val color: String, val headsigns: List<String>,
)
class NCall(val stop: NStop, val seconds: Int, val sequence: Int)
class NTrip(val id: Int, val tripId: String, val route: NRoute, val headsign: String, val days: Set<Int>, val calls: List<NCall>) {
    fun runsOn(date: LocalDate) = date.dayOfWeek.value in days
    fun callAt(stop: NStop) = calls.firstOrNull { it.stop === stop }
}

/** Agencies, stops, lines and the trips their timetables make, with the JSON shapes the app reads them in. */
class Network(
    val zone: ZoneId,
    val agencies: List<NAgency>,
    val stops: List<NStop>,
    val routes: List<NRoute>,
    val trips: List<NTrip>,
    val routeTypes: List<JsonObject>,
    val shops: List<JsonObject>,
    val places: List<JsonObject>,
) {
    /** The stand-in's clock: the system's, unless a test fixes the time the timetables are read at. */
    var clock: java.time.Clock = java.time.Clock.system(zone)
    fun now(): ZonedDateTime = ZonedDateTime.now(clock).withZoneSameInstant(zone)
    fun stop(id: String) = stops.firstOrNull { it.stopId == id || it.id.toString() == id }
    fun route(id: String) = routes.firstOrNull { it.routeId == id || it.id.toString() == id }
    fun trip(id: String) = trips.firstOrNull { it.tripId == id || it.id.toString() == id }
    fun agency(id: String) = agencies.firstOrNull { it.agencyId == id || it.id.toString() == id }
    fun routesAt(stop: NStop) = trips.filter { it.callAt(stop) != null }.map { it.route }.distinct()
    fun agenciesAt(stop: NStop) = routesAt(stop).map { it.agency }.distinct()

    /** Stops within [radius] metres of the point, nearest first, with their distance. */
    fun stopsNear(lat: Double, lon: Double, radius: Double): List<Pair<NStop, Double>> =
        stops.map { it to metres(lat, lon, it.lat, it.lon) }.filter { it.second <= radius }.sortedBy { it.second }

    fun agencyJson(a: NAgency) = a.json.deepCopy()

    fun routeJson(r: NRoute) = obj(
        "id" to r.id, "route_id" to r.routeId, "short_name" to r.shortName, "long_name" to r.longName,
        "color" to r.color, "type" to r.type, "agency" to agencyJson(r.agency), "agency__name" to r.agency.name,
        "headsigns" to r.headsigns, "extra_data" to obj("route_color" to r.color, "route_order" to r.id),
    )

    fun stopJson(s: NStop, distance: Double? = null) = obj(
        "id" to s.id, "stop_id" to s.stopId, "code" to s.code, "name" to s.name, "display_name" to s.name,
        "lat" to s.lat, "lon" to s.lon, "point" to "POINT (${s.lon} ${s.lat})", "distance" to distance,
        "vehicle_type" to (routesAt(s).firstOrNull()?.type ?: 3),
        "incoming_routes" to routesAt(s).map { routeJson(it) },
    )

    fun tripJson(t: NTrip) = obj(
        "id" to t.id, "trip_id" to t.tripId, "headsign" to t.headsign, "trip_headsign" to t.headsign, "route" to routeJson(t.route),
    )

    /** A stop time in both shapes the app reads at once: StopTime2 (stop, trip, arrival_time...) and StopTime3 (stop_id, trip_id...). */
    fun stopTimeJson(t: NTrip, c: NCall) = obj(
        "id" to t.id * 100 + c.sequence, "stop" to stopJson(c.stop), "arrival_time" to clock(c.seconds),
        "departure_time" to clock(c.seconds), "stop_sequence" to c.sequence, "stop_headsign" to t.headsign,
        "trip" to tripJson(t), "pickup_type" to 0, "drop_off_type" to 0,
        "stop_id" to c.stop.id, "stop_name" to c.stop.name, "trip_id" to t.id, "headsign" to t.headsign,
        "scheduled_arrival" to clock(c.seconds),
    )

    companion object {
        fun clock(seconds: Int) = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        fun seconds(hhmm: String): Int {
            val p = hhmm.split(':').map { it.toInt() }
            return p[0] * 3600 + p[1] * 60 + (p.getOrNull(2) ?: 0)
        }

        fun load(): Network {
            val data = dataFile("transit.json")
            val zone = ZoneId.of(data.str("timezone"))
            val agencies = data.list("agencies").map { NAgency(it.get("id").asInt, it.str("agency_id")!!, it.str("name")!!, it.also { a -> a.addProperty("timezone", zone.id) }) }
            val stops = data.list("stops").map {
                NStop(it.get("id").asLong, it.str("stop_id")!!, it.str("code")!!, it.str("name")!!, it.num("lat")!!, it.num("lon")!!)
            }
            val routes = ArrayList<NRoute>()
            val trips = ArrayList<NTrip>()
            for (r in data.list("routes")) {
                val patterns = r.list("patterns")
                val route = NRoute(
                    r.get("id").asLong, r.str("route_id")!!, agencies.first { it.agencyId == r.str("agency") }, r.get("type").asInt,
                    r.str("short_name")!!, r.str("long_name")!!, r.str("color")!!, patterns.map { it.str("headsign")!! },
                )
                routes.add(route)
                patterns.forEachIndexed { direction, p ->
                    val offsets = p.getAsJsonArray("stops").map { it.asJsonArray }
                    val days = p.getAsJsonArray("days").map { it.asInt }.toSet()
                    var start = seconds(p.str("first")!!)
                    while (start <= seconds(p.str("last")!!)) {
                        val calls = offsets.mapIndexed { i, o ->
                            NCall(stops.first { it.stopId == o[0].asString }, start + o[1].asInt * 60, i + 1)
                        }
                        val tripId = route.routeId + "-" + direction + "-" + clock(start).substring(0, 5).replace(":", "")
                        trips.add(NTrip(trips.size + 1, tripId, route, p.str("headsign")!!, days, calls))
                        start += p.get("every").asInt * 60
                    }
                }
            }
            return Network(zone, agencies, stops, routes, trips, data.list("route_types"), data.list("shops"), data.list("places"))
        }
    }
}
