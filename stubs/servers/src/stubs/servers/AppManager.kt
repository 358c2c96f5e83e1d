// Stand-in for the app manager (https://appmanager.example/api/v1/): alerts, device registration for push messages, news, app platform.
package stubs.servers

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME

/** Alerts active now in the caller's language, devices registered per calling device, news pages, the platform check of the calling app version. */
class AppManager : StandIn("api/v1/") {
    private val data = dataFile("appmanager.json")
    private val devices = HashMap<String, Pair<String, String>>()

    @Synchronized
    fun registrationOf(device: String) = devices[device]

    @Synchronized
    override fun answer(call: Call): Answer? {
        call.match("GET", "apps/alerts")?.let {
            val now = ZonedDateTime.now(UTC)
            val language = call.header("accept-language")?.take(2)?.lowercase() ?: "en"
            val active = data.list("alerts").filter {
                !now.isBefore(now.plusDays(it.get("start_days").asLong)) && now.isBefore(now.plusDays(it.get("end_days").asLong))
            }.sortedByDescending { it.get("priority").asInt }
            return ok(page(call, active.map {
                val texts = it.getAsJsonObject("message")
                obj(
                    "id" to it.get("id").asInt, "message" to (texts.str(language) ?: texts.str("en")),
                    "start" to utcStamp(now.plusDays(it.get("start_days").asLong).withHour(0).withMinute(0).withSecond(0)),
                    "end" to utcStamp(now.plusDays(it.get("end_days").asLong).withHour(23).withMinute(59).withSecond(59)),
                    "created" to utcStamp(now.plusDays(it.get("start_days").asLong).withHour(0).withMinute(0).withSecond(0)),
                    "action" to it.str("action"), "priority" to it.get("priority").asInt,
                    "app" to call.header("gs-app-id"), "platform" to call.header("gs-client-os"),
                )
            }))
        }
        call.match("POST", "devices/user_device")?.let {
            val id = call.param("registration_id") ?: return fail(400, "registration_id is required", "registration_id")
            val name = call.param("name") ?: return fail(400, "name is required", "name")
            val created = devices.put(call.device, id to name) == null
            return ok(obj("data" to obj("registration_id" to id, "name" to name, "device_id" to call.device)), if (created) 201 else 200)
        }
        call.match("DELETE", "devices/user_device")?.let {
            // a device it does not know has nothing registered to remove: done all the same
            devices.remove(call.device)
            return Answer(204, "")
        }
        call.match("GET", "apps/app_platform/current")?.let {
            val platform = data.getAsJsonObject("platform")
            val version = call.header("gs-app-version") ?: return fail(400, "gs-app-version is required")
            if (older(version, platform.str("min_version")!!)) return fail(400,
                "This version of the app ($version) is no longer supported: install the new one from ${platform.str("store_url")}", code = "EA_DEPRECATED")
            if (older(version, platform.str("current_version")!!)) return fail(400,
                "A new version of the app (${platform.str("current_version")}) is available at ${platform.str("store_url")}", code = "EA_OLD")
            return ok(obj("data" to platform.deepCopy().also { it.addProperty("platform", call.header("gs-client-os")) }))
        }
        call.match("GET", "apps/news")?.let {
            val items = data.list("news").joinToString("") {
                "<item><title>${it.str("title")}</title><link>${call.url}${it.get("id").asInt}/</link><description>${it.str("body")}</description>" +
                    "<pubDate>${RFC_1123_DATE_TIME.format(ZonedDateTime.now(UTC).minusDays(it.get("days_ago").asLong).withHour(9).withMinute(0).withSecond(0))}</pubDate></item>"
            }
            return Answer(200, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>$items</channel></rss>", "application/rss+xml; charset=utf-8")
        }
        call.match("GET", "apps/news/*")?.let { (id) ->
            val news = data.list("news").firstOrNull { it.get("id").asString == id } ?: return notFound("News $id")
            return Answer(200, "<h1>${news.str("title")}</h1><p>${news.str("body")}</p>", "text/html; charset=utf-8")
        }
        return null
    }

    /** A test's own call: the app versions the platform check holds as current and as the oldest still supported. */
    @Synchronized
    fun setVersions(current: String, minimum: String) {
        data.getAsJsonObject("platform").addProperty("current_version", current)
        data.getAsJsonObject("platform").addProperty("min_version", minimum)
    }

    /** Whether dotted version [a] comes before [b] ("1.0" = "1.0.0"). */
    private fun older(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }
}
