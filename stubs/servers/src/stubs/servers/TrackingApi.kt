// Stand-in for the tracking API (https://api.example/api/v1/): travel records and their positions, user activities, wallet, prizes.
package stubs.servers

import com.google.gson.JsonObject
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * Records the positions the app sends per travel record; distances and times come from them, the
 * wallet (per calling device) from the ended records, prizes cost points (1 per 100 m travelled).
 */
class TrackingApi : StandIn("api/v1/") {
    class Position(val time: ZonedDateTime, val lat: Double, val lon: Double, val mode: String, val activity: String?)
    class Record(val id: String, val device: String, val start: ZonedDateTime) {
        val positions = ArrayList<Position>()
        var over = false
        var end: ZonedDateTime? = null
        val distance get() = positions.zipWithNext { a, b -> metres(a.lat, a.lon, b.lat, b.lon) }.sum()
        val seconds get() = if (positions.size < 2) 0L else Duration.between(positions.first().time, positions.last().time).seconds
    }

    private val data = dataFile("tracking.json")
    private val prizes = data.list("prizes").map { it.deepCopy() }
    private val records = ArrayList<Record>()
    private val spent = HashMap<String, Int>()
    private val endedActivities = HashSet<String>()
    /** User activities (legs) by id: the travel record each belongs to, its start and its travel mode. */
    private val activities = LinkedHashMap<String, Triple<Record, ZonedDateTime, String>>()

    private fun stamp(t: ZonedDateTime) = t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"))

    private fun recordJson(r: Record) = obj(
        "id" to r.id, "created" to stamp(r.start), "modified" to stamp(r.positions.lastOrNull()?.time ?: r.start), "start" to stamp(r.start),
        "is_over" to r.over, "travel_distance" to r.distance.roundToInt(), "points_earned" to r.distance.roundToInt() / 100,
        "owner" to obj("id" to 1, "username" to r.device), "extra_data" to obj(),
        "last_position" to r.positions.lastOrNull()?.let { obj("type" to "Point", "coordinates" to listOf(it.lon, it.lat)) },
    )

    private fun points(device: String) = records.filter { it.device == device && it.over }.sumOf { it.distance }.roundToInt() / 100 - (spent[device] ?: 0)

    @Synchronized
    override fun answer(call: Call): Answer? {
        call.match("GET", "tracking/travel_record")?.let {
            return ok(page(call, records.filter { it.device == call.device }.reversed().map { recordJson(it) }))
        }
        call.match("POST", "tracking/travel_record")?.let {
            val r = Record("TR" + (records.size + 1), call.device, ZonedDateTime.now(UTC))
            records.add(r)
            return ok(obj("data" to recordJson(r)), 201)
        }
        call.match("POST", "tracking/travel_record/*/register_position")?.let { (id) ->
            val r = records.firstOrNull { it.id == id } ?: return notFound("Travel record $id")
            val items = call.body?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
                ?: return fail(400, "A list of positions is required")
            for (p in items) {
                val point = p.str("point")?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
                if (point == null || point.size != 2) return fail(400, "Each position needs a point (lat,lon)", "point")
                val time = p.str("collected")?.takeIf { it.isNotEmpty() }?.let { runCatching { java.time.LocalDateTime.parse(it).atZone(java.time.ZoneId.of("Europe/Rome")) }.getOrNull() }
                // positions collected before the record ended may still arrive; later ones are refused
                if (r.end?.let { end -> (time ?: ZonedDateTime.now(UTC)).isAfter(end) } == true) return fail(400, "Travel record $id is over")
                r.positions.add(Position(time ?: ZonedDateTime.now(UTC), point[0], point[1], p.str("detected_mode") ?: "ON_FOOT", p.str("user_activity")))
            }
            r.positions.sortBy { it.time }
            val mode = r.positions.last().mode
            val settings = data.getAsJsonObject("location_settings").let { it.getAsJsonObject(mode) ?: it.getAsJsonObject("ON_FOOT") }
            return ok(obj("data" to obj("travel_record" to id, "positions" to r.positions.size, "travel_distance" to r.distance.roundToInt(),
                "config" to obj("options" to settings))), 201)
        }
        call.match("POST", "tracking/travel_record/*/end")?.let { (id) ->
            val r = records.firstOrNull { it.id == id } ?: return notFound("Travel record $id")
            if (r.over) return fail(400, "Travel record $id is already over")
            r.over = true
            r.end = ZonedDateTime.now(UTC)
            return ok(obj("data" to recordJson(r)))
        }
        call.match("POST", "tracking/user_activity")?.let {
            val r = records.firstOrNull { it.id == call.param("travel_record") && it.device == call.device }
                ?: return fail(400, "An open travel record of yours is required", "travel_record")
            if (r.over) return fail(400, "Travel record ${r.id} is over", "travel_record")
            val id = "UA" + (activities.size + 1)
            activities[id] = Triple(r, ZonedDateTime.now(UTC), call.param("travel_mode") ?: "ON_FOOT")
            return ok(obj("data" to activityJson(id, emptyList(), false)), 201)
        }
        call.match("POST", "tracking/user_activity/*/end")?.let { (id) -> return endActivity(id) }
        call.match("GET", "tracking/wallets/me")?.let {
            val mine = records.filter { it.device == call.device && it.over }
            val distance = mine.sumOf { it.distance }.roundToInt()
            val level = data.list("levels").last { distance >= it.get("from_metres").asInt }
            return ok(obj("data" to obj(
                "distance" to distance, "duration" to mine.sumOf { it.seconds }, "count" to mine.size,
                "level_name" to level.str("name"), "points" to points(call.device),
            )))
        }
        call.match("GET", "rewards/prizes")?.let { return ok(page(call, prizes.map { prizeJson(it, call.device) })) }
        call.match("POST", "rewards/prizes/*/request_reward")?.let { (id) ->
            val prize = prizes.firstOrNull { it.get("id").asString == id } ?: return notFound("Prize $id")
            val cost = prize.get("cost").asInt
            if (prize.get("quantity").asInt <= 0) return fail(400, "${prize.str("title")} is sold out")
            if (points(call.device) < cost) return fail(400, "${prize.str("title")} needs $cost points, you have ${points(call.device)}")
            prize.addProperty("quantity", prize.get("quantity").asInt - 1)
            spent[call.device] = (spent[call.device] ?: 0) + cost
            return ok(obj("data" to obj("message" to "${prize.str("title")} is yours: ${points(call.device)} points left")))
        }
        return null
    }

    private fun prizeJson(p: JsonObject, device: String) = obj(
        "id" to p.get("id").asInt, "title" to p.str("title"), "description" to p.str("description"), "image_url" to p.str("image_url"),
        "cost_text" to "${p.get("cost").asInt} punti", "terms_text" to "", "quantity" to p.get("quantity").asInt,
        "redeemable" to (p.get("quantity").asInt > 0 && points(device) >= p.get("cost").asInt),
    )

    private fun endActivity(id: String): Answer {
        val record = activities[id]?.first ?: records.firstOrNull { r -> r.positions.any { it.activity == id } } ?: return notFound("User activity $id")
        if (!endedActivities.add(id)) return fail(400, "User activity $id is already over")
        val positions = record.positions.filter { it.activity == id }
        activities.getOrPut(id) { Triple(record, positions.first().time, positions.first().mode) }
        return ok(obj("data" to activityJson(id, positions, true)))
    }

    private fun activityJson(id: String, positions: List<Position>, over: Boolean): JsonObject {
        val (record, start, startMode) = activities[id]!!
        val distance = positions.zipWithNext { a, b -> metres(a.lat, a.lon, b.lat, b.lon) }.sum()
        val seconds = if (positions.size < 2) 0L else Duration.between(positions.first().time, positions.last().time).seconds
        val mode = positions.groupingBy { it.mode }.eachCount().maxByOrNull { it.value }?.key ?: startMode
        val speed = if (seconds > 0) distance / seconds * 3.6 else 0.0
        val end = positions.lastOrNull()?.time ?: start
        return obj(
            "id" to id, "travel_record" to record.id, "start" to stamp(start), "end" to if (over) stamp(end) else null,
            "created" to stamp(start), "modified" to stamp(end), "is_over" to over,
            "travel_mode" to mode, "travel_distance" to distance.roundToInt().toDouble(), "travel_time" to seconds,
            "co2" to String.format(java.util.Locale.ROOT, "%.0f", if (mode == "ON_FOOT") 0.0 else distance / 1000 * 68),
            "kcal" to String.format(java.util.Locale.ROOT, "%.0f", if (mode == "ON_FOOT") distance / 1000 * 60 else 0.0),
            "avg_speed" to String.format(java.util.Locale.ROOT, "%.1f", speed), "transit_trip" to null,
            "activity_sequence" to activities.keys.filter { activities[it]!!.first === record }.indexOf(id) + 1,
        )
    }
}
