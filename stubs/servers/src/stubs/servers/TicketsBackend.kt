// Stand-in for the tickets backend (https://tickets-backend.example/api/v2/): vendors, products, purchases and tickets, invoices, GreenApes profile.
package stubs.servers

import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Sells the products of tickets.json over the lines of the [net]work and records each purchase for the
 * user signed in on the device ([accounts]), or for the device when none is. A purchase becomes a ticket
 * once its payment is paid at the [gateway] (which only a test can
 * do); a ticket is validated, checked out or moved to another vehicle by the code a vehicle shows.
 */
class TicketsBackend(private val net: Network, private val gateway: PaymentGateway, private val accounts: Accounts) : StandIn("api/v2/") {
    class Purchase(
        val id: String, val device: String, var owner: String?, val product: JsonObject, val quantity: Int, val amount: Double,
        val fields: Map<String, String>, val created: ZonedDateTime, val trip: String?,
    ) {
        /** When and on which vehicle the ticket was validated, oldest first. */
        val validations = ArrayList<Pair<ZonedDateTime, JsonObject>>()
        val validatedAt get() = validations.firstOrNull()?.first
        var checkedOut = false
        var transferredTo: String? = null
        var invoice: JsonObject? = null
        val transactionId get() = "TX-$id"
        val invoiceId get() = "INV-$id"
    }

    private val data = dataFile("tickets.json")
    private val vendors = data.list("vendors")
    private val products = data.list("products")
    private val vehicles = data.list("vehicles")
    private val purchases = ArrayList<Purchase>()
    private val greenApes = HashMap<String, JsonObject>()

    init {
        // Purchases made before the run: unpaid until a test settles their payments (payments.json).
        for (d in data.list("purchases")) {
            val created = net.now().minusHours(d.get("hours_ago").asLong)
            val product = products.first { it.get("id").asInt == d.get("product").asInt }
            val p = Purchase(d.str("id")!!, "", d.str("owner"), product, d.get("quantity").asInt, product.num("price")!! * d.get("quantity").asInt, emptyMap(), created, null)
            for (v in d.list("validations")) p.validations.add(net.now().minusHours(v.get("hours_ago").asLong) to vehicles.first { it.str("id") == v.str("vehicle") })
            purchases.add(p)
        }
    }

    private fun vendor(id: String?) = vendors.firstOrNull { it.str("id") == id }
    /** The API root the current call came in on (answer() runs one call at a time): the vendors' logos are served below it. */
    private var api = ""
    private fun vendorJson(v: JsonObject) = v.deepCopy().also {
        it.remove("merchant_id"); it.remove("agency_group"); it.remove("color")
        it.addProperty("logo_url", api + "agencies/" + v.str("id") + "/logo.png")
    }

    /** A vendor's logo: a plain square of the vendor's colour. */
    private fun logo(v: JsonObject): Answer {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(v.str("color")!!.toInt(16)); fillRect(0, 0, 96, 96); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Answer(200, "", "image/png", out.toByteArray())
    }
    private fun money(v: Double) = String.format(Locale.ROOT, "%.2f", v)
    private fun stamp(t: ZonedDateTime?) = t?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun paid(p: Purchase) = gateway.isPaid(p.transactionId)
    private fun mine(p: Purchase, call: Call) = if (p.owner != null) p.owner == accounts.emailOn(call.device) else p.device == call.device
    private fun ends(p: Purchase) = p.validatedAt?.plusMinutes(p.product.get("minutes").asLong)
    private fun expired(p: Purchase) = p.checkedOut || ends(p)?.isBefore(net.now()) == true || (p.validatedAt == null && window(p).second.isBefore(net.now()))

    /** An unvalidated ticket can be validated from its purchase (a subscription from the month it is for) for a year. */
    private fun window(p: Purchase): Pair<ZonedDateTime, ZonedDateTime> {
        val start = if (p.fields["subscription_period"] == "next_month") p.created.plusMonths(1).withDayOfMonth(1).toLocalDate().atStartOfDay(net.zone) else p.created
        return start to start.plusYears(1)
    }

    /** Whether [code] is a tax code whose last letter is the check character of the 15 before it. */
    private fun taxCodeValid(code: String): Boolean {
        if (!Regex("[A-Z0-9]{15}[A-Z]").matches(code)) return false
        val odd = intArrayOf(1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23)
        val sum = (0 until 15).sumOf { i -> val v = if (code[i].isDigit()) code[i] - '0' else code[i] - 'A'; if (i % 2 == 0) odd[v] else v }
        return code[15] == 'A' + sum % 26
    }

    private fun productJson(p: JsonObject, price: Double = p.num("price")!!) = obj(
        "id" to p.get("id").asInt, "name" to p.str("name"), "description" to p.str("description"), "price" to money(price),
        "duration_description" to p.str("duration_description"), "ticket_type" to p.str("ticket_type"),
        "agency" to vendorJson(vendor(p.str("vendor"))!!), "is_coupon" to false,
        "purchase_required_fields" to (p.getAsJsonArray("required_fields") ?: json(emptyList<String>())),
        "trip_conditions_url" to null, "min_km" to "0.0", "max_km" to "0.0",
    )

    private fun ticketJson(p: Purchase): JsonObject {
        val paid = paid(p)
        val starts = p.validatedAt
        val expired = expired(p)
        val ticket = obj(
            "id" to p.id, "product" to productJson(p.product, p.amount / p.quantity), "name" to (p.fields["name"] ?: ""),
            "surname" to (p.fields["surname"] ?: ""), "notes" to (p.trip ?: ""), "ticket_number" to p.id.filter { it.isDigit() },
            "validated" to (starts != null), "expired" to expired, "invoice_id" to p.invoiceId, "transferred" to (p.transferredTo != null),
            "transferable" to (paid && starts == null && !expired && p.transferredTo == null),
            "qrcode_string" to if (paid) qrCode(p) else "", "created_at" to stamp(p.created),
            "validity_starting_date" to stamp(starts ?: window(p).first), "validity_expiration_date" to stamp(ends(p) ?: window(p).second),
            "validation_date" to stamp(starts),
            "validations" to p.validations.mapIndexed { i, (t, v) ->
                obj("id" to "${p.id}-V${i + 1}", "validation_type" to if (i == 0) "validate" else "change", "validation_date" to stamp(t),
                    "bus" to obj("id" to v.str("id"), "agency" to v.str("vendor"), "enabled" to true, "enabled_validation" to true))
            },
            "expiration_desc" to ends(p)?.let {
                obj("key" to if (expired) "Expired" else "Valid until", "value" to it.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), "expiration_policy" to "time")
            },
            "alerts" to if (paid) emptyList() else listOf(obj("message" to "Awaiting payment of ${money(p.amount)} EUR", "action" to "pay")),
        )
        if (p.quantity > 1) ticket.add("carnet", obj(
            "id" to p.id, "name" to p.product.str("name"), "ticket_number" to "1", "items_remaining" to p.quantity.toString(),
            "total_tickets" to p.quantity.toString(), "ticket_name" to p.product.str("name"), "custom_ticket_number" to "",
        ))
        return ticket
    }

    private fun qrCode(p: Purchase) = "FV|${p.id}|${p.product.get("id").asInt}|${Integer.toHexString((p.id + p.transactionId).hashCode())}"

    /** Rides of the lines [routes] from a stop near [from] to a later stop near [to]: (route, board stop, alight stop, km). */
    private fun rides(from: Pair<Double, Double>, to: Pair<Double, Double>): List<List<Any>> {
        val boards = net.stopsNear(from.first, from.second, 800.0).map { it.first }.toSet()
        val alights = net.stopsNear(to.first, to.second, 800.0).map { it.first }.toSet()
        val out = ArrayList<List<Any>>()
        for (route in net.routes) {
            val trip = net.trips.filter { it.route === route }.firstOrNull { t ->
                t.calls.any { b -> b.stop in boards && t.calls.any { a -> a.stop in alights && a.sequence > b.sequence } }
            } ?: continue
            val b = trip.calls.first { it.stop in boards }
            val a = trip.calls.last { it.stop in alights && it.sequence > b.sequence }
            out.add(listOf(route, b.stop, a.stop, km(trip, b.stop, a.stop)))
        }
        return out
    }

    private fun km(trip: NTrip, from: NStop, to: NStop): Double {
        val calls = trip.calls.filter { it.sequence in trip.callAt(from)!!.sequence..trip.callAt(to)!!.sequence }
        return calls.zipWithNext { a, b -> metres(a.stop.lat, a.stop.lon, b.stop.lat, b.stop.lon) }.sum() / 1000
    }

    private fun priceFor(p: JsonObject, km: Double) = p.num("price")!! + (p.num("price_per_km") ?: 0.0) * km

    private fun stopJson(s: NStop, route: NRoute, km: Double) = obj(
        "id" to s.id, "name" to s.name, "stop_id" to s.stopId, "point" to obj("lat" to s.lat, "lng" to s.lon),
        "route" to net.routeJson(route), "dist_from_departure" to (km * 1000).roundToInt(),
    )

    private fun inGroup(v: JsonObject?, call: Call) = v != null && (call.param("agency_group") == null || v.str("agency_group") == call.param("agency_group"))

    @Synchronized
    override fun answer(call: Call): Answer? {
        api = call.url.substringBefore("api/v2/") + "api/v2/"
        call.match("GET", "agencies/*/logo.png")?.let { (id) -> return logo(vendor(id) ?: return notFound("Vendor $id")) }
        call.match("GET", "agencies")?.let { return ok(page(call, vendors.filter { inGroup(it, call) }.map { vendorJson(it) })) }
        call.match("GET", "products")?.let {
            val agency = call.param("vendor_agency_id")
            val withTrip = call.param("needs_trip_info") == "true"
            val list = products.filter { p ->
                inGroup(vendor(p.str("vendor")), call) && (agency == null || p.str("vendor") == agency) &&
                    (withTrip || p.get("needs_trip")?.asBoolean != true)
            }
            return ok(page(call, list.map { productJson(it) }))
        }
        call.match("GET", "products/search_by_location")?.let {
            val from = call.point("from_place") ?: return fail(400, "from_place is required (lat,lon)", "from_place")
            val to = call.point("to_place") ?: return fail(400, "to_place is required (lat,lon)", "to_place")
            val agency = call.param("filter_agency_id")
            val rides = rides(from, to).filter { (route) -> agency == null || (route as NRoute).agency.agencyId == agency }
            val found = rides.flatMap { (route, board, alight, km) ->
                route as NRoute
                products.filter { p -> inGroup(vendor(p.str("vendor")), call) && p.getAsJsonArray("routes").any { it.asString == route.routeId } }
                    .map { p ->
                        productJson(p, priceFor(p, km as Double)).also {
                            it.add("route", net.routeJson(route))
                            it.add("departure", stopJson(board as NStop, route, 0.0))
                            it.add("destination", stopJson(alight as NStop, route, km))
                        }
                    }
            }
            return ok(page(call, found).also { it.add("routes", json(rides.map { net.routeJson(it[0] as NRoute) })) })
        }
        call.match("POST", "purchases")?.let { return purchase(call) }
        call.match("GET", "purchases")?.let {
            val expired = call.param("expired")
            val mine = purchases.filter { mine(it, call) && paid(it) && inGroup(vendor(it.product.str("vendor")), call) }
                .map { ticketJson(it) }.filter { expired == null || it.get("expired").asBoolean.toString() == expired }
            return ok(page(call, mine.reversed()))
        }
        call.match("GET", "purchases/*")?.let { (id) ->
            val p = purchases.firstOrNull { it.id == id } ?: return notFound("Purchase $id")
            return ok(obj("data" to ticketJson(p)))
        }
        call.match("PUT", "purchases/*")?.let { (id) -> return qrAction(call, id) }
        call.match("DELETE", "purchases/*")?.let { (id) ->
            val p = purchases.firstOrNull { it.id == id && mine(it, call) } ?: return notFound("Purchase $id")
            if (!expired(p)) return fail(400, "Ticket $id is still valid and can't be deleted")
            purchases.remove(p)
            return ok(obj("data" to obj("message" to "Ticket $id deleted")))
        }
        call.match("POST", "purchases/*/transfer")?.let { (id) ->
            val p = purchases.firstOrNull { it.id == id } ?: return notFound("Purchase $id")
            val to = call.param("email_to")?.takeIf { '@' in it } ?: return fail(400, "Enter a valid e-mail address", "email_to")
            if (ticketJson(p).get("transferable").asBoolean != true) return fail(400, "Ticket $id can't be transferred")
            p.transferredTo = to
            p.owner = to
            return ok(obj("data" to obj("message" to "Ticket ${p.id} (${p.product.str("name")}) sent to $to")))
        }
        call.match("POST", "invoices/*")?.let { (id) ->
            val p = purchases.firstOrNull { it.invoiceId == id } ?: return notFound("Invoice $id")
            val code = call.param("fiscal_code")?.uppercase() ?: ""
            if (!taxCodeValid(code)) return fail(400, "Enter a valid tax code", "fiscal_code")
            val name = call.param("user_name") ?: return fail(400, "Name is required", "user_name")
            val surname = call.param("user_surname") ?: return fail(400, "Surname is required", "user_surname")
            if (!paid(p)) return fail(400, "Purchase ${p.id} is not paid")
            p.invoice = obj("fiscal_code" to code, "user_name" to name, "user_surname" to surname, "requested_at" to stamp(ZonedDateTime.now(net.zone)))
            return ok(obj("data" to invoiceJson(p)), 201)
        }
        call.match("GET", "invoices/*")?.let { (id) ->
            val p = purchases.firstOrNull { it.invoiceId == id } ?: return notFound("Invoice $id")
            return ok(obj("data" to invoiceJson(p)))
        }
        call.match("GET", "greenapes/profile")?.let {
            val profile = greenApes[call.device] ?: return notFound("GreenApes profile")
            return ok(profile)
        }
        call.match("POST", "greenapes/profile")?.let {
            val username = call.param("username_greenapes") ?: return fail(400, "username_greenapes is required", "username_greenapes")
            val tickets = purchases.count { it.device == call.device && paid(it) }
            val profile = obj("username" to username, "tickets" to tickets, "points" to tickets * 10, "connected_at" to stamp(ZonedDateTime.now(net.zone)))
            greenApes[call.device] = profile
            return ok(profile)
        }
        call.match("POST", "greenapes/disconnect")?.let {
            val profile = greenApes.remove(call.device) ?: return notFound("GreenApes profile")
            return ok(obj("data" to obj("message" to "${profile.str("username")} disconnected")))
        }
        return null
    }

    /** Not yet requested, the invoice carries the holder the purchase names (blank where it names none). */
    private fun invoiceJson(p: Purchase) = obj(
        "id" to p.invoiceId, "purchase" to p.id, "amount" to money(p.amount), "paid" to paid(p),
        "status" to if (p.invoice != null) "requested" else "not_requested", "user_name" to (p.fields["name"] ?: ""),
        "user_surname" to (p.fields["surname"] ?: ""), "fiscal_code" to (p.fields["fiscal_code"] ?: ""),
    ).also { o -> p.invoice?.entrySet()?.forEach { o.add(it.key, it.value) } }

    private fun purchase(call: Call): Answer {
        if (accounts.unverifiedOn(call.device)) return fail(403, "Confirm your e-mail address to buy tickets", "email_not_verified")
        val product = products.firstOrNull { it.get("id").asString == call.param("id") } ?: return notFound("Product ${call.param("id")}")
        val quantity = call.int("quantity") ?: 1
        if (quantity !in 1..10) return fail(400, "You can buy from 1 to 10 tickets at a time")
        val required = product.getAsJsonArray("required_fields")?.map { it.asString } ?: emptyList()
        for (field in required) {
            // a tax code names the holder: with it, name and surname are not asked for
            if (field in listOf("name", "surname") && call.param("fiscal_code") != null) continue
            if (call.param(field) == null) return fail(400, "$field is required for ${product.str("name")}", field)
        }
        if ("fiscal_code" in required && !taxCodeValid(call.param("fiscal_code")!!.uppercase())) return fail(400, "Enter a valid tax code", "fiscal_code")
        var km = 0.0
        var trip: String? = null
        if (product.get("needs_trip")?.asBoolean == true) {
            val from = call.param("departure_stop_id")?.let { net.stop(it) } ?: return fail(400, "departure_stop_id is required", "departure_stop_id")
            val to = call.param("destination_stop_id")?.let { net.stop(it) } ?: return fail(400, "destination_stop_id is required", "destination_stop_id")
            val ride = net.trips.firstOrNull { t ->
                product.getAsJsonArray("routes").any { it.asString == t.route.routeId } &&
                    (t.callAt(from)?.sequence ?: Int.MAX_VALUE) < (t.callAt(to)?.sequence ?: Int.MIN_VALUE)
            } ?: return fail(400, "No ${product.str("name")} from ${from.name} to ${to.name}", "destination_stop_id")
            km = km(ride, from, to)
            trip = from.name + " - " + to.name
        }
        val unit = (priceFor(product, km) * 100).roundToInt() / 100.0
        val fields = listOf("name", "surname", "fiscal_code", "subscription_period").mapNotNull { f -> call.param(f)?.let { f to it } }.toMap()
        val p = Purchase("PU" + String.format("%04d", (purchases.maxOfOrNull { it.id.drop(2).toInt() } ?: 0) + 1), call.device, accounts.emailOn(call.device), product, quantity, unit * quantity, fields, ZonedDateTime.now(net.zone), trip)
        purchases.add(p)
        val vendor = vendor(product.str("vendor"))!!
        return ok(obj("data" to obj(
            "id" to p.id, "transaction_id" to p.transactionId, "invoice_id" to p.invoiceId, "merchant_id" to vendor.str("merchant_id"),
            "total_amount" to p.amount, "product_name" to product.str("name"), "product_items" to quantity,
            "transaction_date" to p.created.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")),
            "cart_validity_seconds" to 900, "free_text" to (trip ?: ""), "add_info_1" to p.id, "add_info_2" to "", "add_info_3" to "",
            "add_info_4" to "", "add_info_5" to "", "change_pay_instrument" to false,
            "paygw_endpoint" to "https://paygw.payments.example/api/v1/core/init_payment/", "payment_methods" to "CARD",
        )), 201)
    }

    /**
     * Validating takes the code a vehicle of the ticket's vendor shows to validate; a change of vehicle takes another
     * vehicle's, and checking out the code its doors show to get off.
     */
    private fun qrAction(call: Call, id: String): Answer {
        val p = purchases.firstOrNull { it.id == id } ?: return notFound("Purchase $id")
        if (!paid(p)) return fail(400, "Purchase $id is not paid")
        val code = call.param("qrcode_string")
        val action = call.param("action")
        val key = if (action == "checkout") "end_check_string" else "check_string"
        val vehicle = vehicles.firstOrNull { it.str(key) == code && it.str("vendor") == p.product.str("vendor") }
            ?: return fail(400, "The code $code is not one of a ${vendor(p.product.str("vendor"))!!.str("name")} vehicle", "qrcode_string")
        if (expired(p)) return fail(400, "Ticket $id has expired")
        val force = call.param("force") == "true"
        when (action) {
            "validate" -> {
                if (p.validatedAt != null && !force) return fail(400, "Ticket $id is already validated", code = "EA01")
                p.validations.add(net.now() to vehicle)
            }
            "checkout" -> {
                if (p.validatedAt == null) return fail(400, "Ticket $id is not validated")
                p.checkedOut = true
            }
            "transfer" -> {
                if (p.validatedAt == null) return fail(400, "Ticket $id is not validated")
                if (p.validations.last().second === vehicle) return fail(400, "Ticket $id is already on ${vehicle.str("id")}")
                p.validations.add(net.now() to vehicle)
            }
            else -> return fail(400, "Unknown action", "action")
        }
        return ok(obj("data" to ticketJson(p)))
    }
}
