// Stand-in for the app's servers: the HTTP plumbing the six stand-ins share (calls read, JSON answered), on the JDK's com.sun.net.httpserver.
package stubs.servers

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** One call to a stand-in: method, path below the API root, parameters (query, form, multipart or JSON body). */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val params: Map<String, String>,
    val body: JsonElement?,
    private val headers: Map<String, String>,
    /** The URL this call was made to, without its query. */
    val url: String,
) {
    fun param(name: String): String? = params[name]?.takeIf { it.isNotEmpty() }
    fun int(name: String): Int? = param(name)?.toDoubleOrNull()?.toInt()
    fun double(name: String): Double? = param(name)?.toDoubleOrNull()
    fun header(name: String): String? = headers[name.lowercase()]

    /** The calling device (the app's Gs-Device-Id header); "" when the app sends none. */
    val device: String get() = header("gs-device-id") ?: ""

    /** "lat,lon" in [name] as a point, or null. */
    fun point(name: String): Pair<Double, Double>? {
        val parts = param(name)?.split(',') ?: return null
        if (parts.size != 2) return null
        val lat = parts[0].trim().toDoubleOrNull() ?: return null
        val lon = parts[1].trim().toDoubleOrNull() ?: return null
        return lat to lon
    }

    /** The path's segments where [pattern] has "*", or null when the path doesn't match it. */
    fun match(method: String, pattern: String): List<String>? {
        if (method != this.method) return null
        val p = pattern.trim('/').split('/')
        val s = path.trim('/').split('/')
        if (p.size != s.size) return null
        val out = ArrayList<String>()
        for (i in p.indices) {
            if (p[i] == "*") out.add(s[i]) else if (p[i] != s[i]) return null
        }
        return out
    }
}

/** [location]: where a redirect (3xx) sends the client. */
class Answer(val status: Int, val body: String, val type: String = "application/json; charset=utf-8", val bytes: ByteArray = body.toByteArray(), val location: String? = null)

fun ok(body: JsonElement, status: Int = 200) = Answer(status, body.toString())

/** An error in the shape the app's Response reads: error.message, error.code, error.errors.<field>. */
fun fail(status: Int, message: String, field: String? = null, code: String? = null): Answer {
    val error = obj("message" to message)
    if (code != null) error.addProperty("code", code)
    if (field != null) error.add("errors", obj(field to listOf(message)))
    return Answer(status, obj("error" to error).toString())
}

fun notFound(what: String) = fail(404, "$what not found")

/** A backend answering below its API root (e.g. "api/v1/"); null means no such path. */
abstract class StandIn(val root: String) {
    abstract fun answer(call: Call): Answer?
}

/** Reads the exchange into a [Call] for the backend mounted at [mount], and writes its answer. */
internal fun serve(exchange: HttpExchange, mount: String, standIn: StandIn) {
    val answer: Answer = try {
        val rawPath = exchange.requestURI.rawPath
        val below = rawPath.removePrefix(mount)
        if (!below.startsWith(standIn.root)) {
            notFound("Path")
        } else {
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val query = decodePairs(exchange.requestURI.rawQuery ?: "")
            val bytes = exchange.requestBody.readBytes()
            val type = headers["content-type"] ?: ""
            val params = LinkedHashMap(query)
            var body: JsonElement? = null
            when {
                bytes.isEmpty() -> {}
                type.startsWith("application/x-www-form-urlencoded") -> params.putAll(decodePairs(String(bytes)))
                type.startsWith("multipart/form-data") -> params.putAll(multipart(bytes, type.substringAfter("boundary=")))
                type.startsWith("application/json") -> {
                    body = JsonParser.parseString(String(bytes))
                    if (body.isJsonObject) body.asJsonObject.entrySet().forEach { (k, v) ->
                        if (v.isJsonPrimitive) params[k] = v.asString
                    }
                }
            }
            val url = "http://" + headers["host"] + rawPath
            val path = URLDecoder.decode(below.removePrefix(standIn.root), "UTF-8")
            standIn.answer(Call(exchange.requestMethod, path, query, params, body, headers, url)) ?: notFound("Path")
        }
    } catch (e: Exception) {
        fail(400, "Bad request: ${e.message}")
    }
    val bytes = answer.bytes
    exchange.responseHeaders.add("Content-Type", answer.type)
    answer.location?.let { exchange.responseHeaders.add("Location", it) }
    exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    exchange.close()
}

private fun decodePairs(text: String): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (pair in text.split('&')) {
        if (pair.isEmpty()) continue
        val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
        out[key] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }
    return out
}

private fun multipart(bytes: ByteArray, boundary: String): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (part in String(bytes).split("--$boundary")) {
        val head = part.substringBefore("\r\n\r\n", "")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
        out[name] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
    }
    return out
}

/** A page of [items] as the app's list answers have it: count, next, previous, results. */
fun page(call: Call, items: List<Any?>, defaultSize: Int = 20): JsonObject {
    val page = maxOf(1, call.int("page") ?: 1)
    val size = maxOf(1, call.int("page_size") ?: defaultSize)
    val from = (page - 1) * size
    fun link(p: Int): String {
        val query = LinkedHashMap(call.query)
        query["page"] = p.toString()
        return call.url + "?" + query.entries.joinToString("&") { it.key + "=" + it.value }
    }
    return obj(
        "count" to items.size,
        "next" to if (from + size < items.size) link(page + 1) else null,
        "previous" to if (page > 1) link(page - 1) else null,
        "results" to items.drop(from).take(size),
    )
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) o.add(k, json(v))
    return o
}

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject().also { o -> value.forEach { (k, v) -> o.add(k.toString(), json(v)) } }
    is Iterable<*> -> JsonArray().also { a -> value.forEach { a.add(json(it)) } }
    else -> JsonPrimitive(value.toString())
}

fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
fun JsonObject.num(key: String): Double? = get(key)?.takeIf { !it.isJsonNull }?.asDouble
fun JsonObject.list(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()

/**
 * The data file [name] of stubs/servers/data, found from the working directory or one of its parents; a file
 * of that name in the directory the environment variable STANDIN_DATA names (a user's own copy) comes first.
 */
fun dataFile(name: String): JsonObject {
    System.getenv("STANDIN_DATA")?.let { File(it, name) }?.takeIf { it.isFile }?.let { return JsonParser.parseString(it.readText()).asJsonObject }
    var dir: File? = File(System.getProperty("user.dir")).absoluteFile
    while (dir != null) {
        val file = File(dir, "stubs/servers/data/$name")
        if (file.isFile) return JsonParser.parseString(file.readText()).asJsonObject
        dir = dir.parentFile
    }
    throw IllegalStateException("stubs/servers/data/$name not found above " + System.getProperty("user.dir"))
}

/** Great-circle distance in metres. */
fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * r * atan2(sqrt(a), sqrt(1 - a))
}

/** Google's encoded polyline of the points (lat, lon). */
fun polyline(points: List<Pair<Double, Double>>): String {
    val out = StringBuilder()
    var lastLat = 0L
    var lastLon = 0L
    fun put(delta: Long) {
        var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
        while (v >= 0x20) {
            out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
            v = v shr 5
        }
        out.append((v + 63).toInt().toChar())
    }
    for ((lat, lon) in points) {
        val la = Math.round(lat * 1e5)
        val lo = Math.round(lon * 1e5)
        put(la - lastLat)
        put(lo - lastLon)
        lastLat = la
        lastLon = lo
    }
    return out.toString()
}

val UTC: ZoneId = ZoneId.of("UTC")

/** "2024-05-01T10:00:00Z": the UTC stamp the app's push messages and records carry. */
fun utcStamp(time: ZonedDateTime): String =
    time.withZoneSameInstant(UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
