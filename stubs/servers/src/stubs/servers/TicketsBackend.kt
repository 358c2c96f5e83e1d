// Stand-in for the tickets backend (https://tickets-backend.example/api/v2/): vendors, products, purchases and tickets, invoices, GreenApes profile.
package stubs.servers

import com.google.gson.JsonObject
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Sells the products of tickets.json over the lines of the [net]work and records each purchase. A
 * purchase becomes a ticket once its payment is paid at the [gateway] (which only a test can do).
 */
class TicketsBackend(private val net: Network, private val gateway: PaymentGateway) : StandIn("api/v2/") {
    class Purchase(
        val id: String, val device: String, val product: JsonObject, val quantity: Int, val amount: Double,
        val fields: Map<String, String>, val created: ZonedDateTime, val trip: String?,
    ) {
        var validatedAt: ZonedDateTime? = null
        var checkedOut = false
        var transferredTo: String? = null
        var invoice: JsonObject? = null
        val transactionId get() = "TX-$id"
        val invoiceId get() = "INV-$id"
    }

    private val data = dataFile("tickets.json")
    private val vendors = data.list("vendors")
    private val products = data.list("products")
    private val purchases = ArrayList<Purchase>()
    private val greenApes = HashMap<String, JsonObject>()

    private fun vendor(id: String?) = vendors.firstOrNull { it.str("id") == id }
    private fun vendorJson(v: JsonObject) = v.deepCopy().also { it.remove("merchant_id"); it.remove("agency_group") }
    private fun money(v: Double) = String.format(Locale.ROOT, "%.2f", v)
    private fun stamp(t: ZonedDateTime) = t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun paid(p: Purchase) = gateway.isPaid(p.transactionId)

    private fun productJson(p: JsonObject, price: Double = p.num("price")!!) = obj(
        "id" to p.get("id").asInt, "name" to p.str("name"), "description" to p.str("description"), "price" to money(price),
        "duration_description" to p.str("duration_description"), "ticket_type" to p.str("ticket_type"),
        "agency" to vendorJson(vendor(p.str("vendor"))!!), "is_coupon" to false,
        "purchase_required_fields" to (p.getAsJsonArray("required_fields") ?: json(emptyList<String>())),
        "trip_conditions_url" to null, "min_km" to "0.0", "max_km" to "0.0",
    )

    private fun ticketJson(p: Purchase): JsonObject {
        val paid = paid(p)
        val minutes = p.product.get("minutes").asLong
        val starts = p.validatedAt
        val ends = starts?.plusMinutes(minutes)
        val expired = p.checkedOut || (ends != null && ZonedDateTime.now(net.zone).isAfter(ends))
        val ticket = obj(
            "id" to p.id, "product" to productJson(p.product, p.amount / p.quantity), "name" to (p.fields["name"] ?: ""),
            "surname" to (p.fields["surname"] ?: ""), "notes" to (p.trip ?: ""), "ticket_number" to p.id.filter { it.isDigit() },
            "validated" to (starts != null), "expired" to expired, "invoice_id" to p.invoiceId, "transferred" to (p.transferredTo != null),
            "transferable" to (paid && starts == null && p.transferredTo == null),
            "qrcode_string" to if (paid) qrCode(p) else "", "created_at" to stamp(p.created),
            "validity_starting_date" to starts?.let { stamp(it) }, "validity_expiration_date" to ends?.let { stamp(it) },
            "validation_date" to starts?.let { stamp(it) },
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
            val mine = purchases.filter { it.device == call.device && paid(it) && inGroup(vendor(it.product.str("vendor")), call) }
                .map { ticketJson(it) }.filter { expired == null || it.get("expired").asBoolean.toString() == expired }
            return ok(page(call, mine.reversed()))
        }
        call.match("GET", "purchases/*")?.let { (id) ->
            val p = purchases.firstOrNull { it.id == id } ?: return notFound("Purchase $id")
            return ok(obj("data" to ticketJson(p)))
        }
        call.match("PUT", "purchases/*")?.let { (id) -> return qrAction(call, id) }
        call.match("POST", "purchases/*/transfer")?.let { (id) ->
            val p = purchases.firstOrNull { it.id == id } ?: return notFound("Purchase $id")
            val to = call.param("email_to")?.takeIf { '@' in it } ?: return fail(400, "Enter a valid e-mail address", "email_to")
            if (!paid(p)) return fail(400, "Purchase $id is not paid")
            p.transferredTo = to
            return ok(obj("data" to obj("message" to "Ticket ${p.id} (${p.product.str("name")}) sent to $to")))
        }
        call.match("POST", "invoices/*")?.let { (id) ->
            val p = purchases.firstOrNull { it.invoiceId == id } ?: return notFound("Invoice $id")
            val code = call.param("fiscal_code")?.uppercase() ?: ""
            if (!Regex("[A-Z0-9]{16}|[0-9]{11}").matches(code)) return fail(400, "Enter a valid fiscal code or VAT number", "fiscal_code")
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

    private fun invoiceJson(p: Purchase) = obj(
        "id" to p.invoiceId, "purchase" to p.id, "amount" to money(p.amount), "status" to if (p.invoice != null) "requested" else "not_requested",
    ).also { o -> p.invoice?.entrySet()?.forEach { o.add(it.key, it.value) } }

    private fun purchase(call: Call): Answer {
        val product = products.firstOrNull { it.get("id").asString == call.param("id") } ?: return notFound("Product ${call.param("id")}")
        val quantity = call.int("quantity") ?: 1
        if (quantity !in 1..10) return fail(400, "Quantity must be between 1 and 10", "quantity")
        for (field in product.getAsJsonArray("required_fields")?.map { it.asString } ?: emptyList()) {
            if (call.param(field) == null) return fail(400, "$field is required for ${product.str("name")}", field)
        }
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
        val p = Purchase("PU" + String.format("%04d", purchases.size + 1), call.device, product, quantity, unit * quantity, fields, ZonedDateTime.now(net.zone), trip)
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

    private fun qrAction(call: Call, id: String): Answer {
        val p = purchases.firstOrNull { it.id == id } ?: return notFound("Purchase $id")
        if (!paid(p)) return fail(400, "Purchase $id is not paid")
        if (call.param("qrcode_string") != qrCode(p)) return fail(400, "The QR code is not the one of ticket $id", "qrcode_string")
        val force = call.param("force") == "true"
        when (call.param("action")) {
            "validate" -> {
                if (p.validatedAt != null && !force) return fail(400, "Ticket $id is already validated", code = "EA01")
                p.validatedAt = ZonedDateTime.now(net.zone)
            }
            "checkout" -> {
                if (p.validatedAt == null) return fail(400, "Ticket $id is not validated")
                p.checkedOut = true
            }
            "transfer" -> {
                if (p.validatedAt != null && !force) return fail(400, "A validated ticket can't be transferred")
                p.transferredTo = call.device
            }
            else -> return fail(400, "Unknown action", "action")
        }
        return ok(obj("data" to ticketJson(p)))
    }
}
