// Stand-in for the payment gateway (https://paygw.payments.example and https://paygw.example, api/v1/core/): payments and saved cards.
package stubs.servers

import java.util.Locale

/**
 * Billing: every payment it opens stays unpaid. Only [markPaid], a call of a test's own (no HTTP path
 * reaches it), settles one; the card then becomes a saved card (payment token) of that merchant. The
 * payments of payments.json start unpaid too. The payment page charges nothing: paying there sends the browser back to the shop's error URL, or to its success URL
 * once the payment is paid.
 */
class PaymentGateway : StandIn("api/v1/core/") {
    class Payment(val id: String, val merchant: String, val transactionId: String, val amount: Double, val product: String) {
        var paid = false
    }

    private val merchants = dataFile("payments.json").list("merchants").associateBy { it.str("merchant_id")!! }
    private val payments = dataFile("payments.json").list("payments").map {
        Payment(it.str("id")!!, it.str("merchant_id")!!, it.str("transaction_id")!!, it.num("amount")!!, it.str("product")!!)
    }.toMutableList()
    private val cards = HashMap<String, LinkedHashSet<String>>()

    /** Settles payment [paymentId] with [cardNumber]; the gateway itself never does. */
    @Synchronized
    fun markPaid(paymentId: String, cardNumber: String, expiry: String = "12/30") {
        val payment = payments.first { it.id == paymentId }
        payment.paid = true
        cards.getOrPut(payment.merchant) { LinkedHashSet() }.add("**** **** **** " + cardNumber.takeLast(4) + "|" + expiry)
    }

    @Synchronized
    fun isPaid(transactionId: String) = payments.any { it.transactionId == transactionId && it.paid }

    @Synchronized
    fun paymentOf(transactionId: String) = payments.lastOrNull { it.transactionId == transactionId }

    @Synchronized
    override fun answer(call: Call): Answer? {
        call.match("POST", "init_payment")?.let {
            val merchant = call.param("merchant_id") ?: return fail(400, "merchant_id is required", "merchant_id")
            if (merchant !in merchants) return fail(400, "Unknown merchant $merchant", "merchant_id")
            val transaction = call.param("transaction_id") ?: return fail(400, "transaction_id is required", "transaction_id")
            val amount = call.double("amount")?.takeIf { it > 0 } ?: return fail(400, "The amount must be positive", "amount")
            val payment = Payment("PAY" + (payments.count { !it.id.startsWith("PAY9") } + 1), merchant, transaction, amount, call.param("product_name") ?: "")
            payments.add(payment)
            val base = call.url.removeSuffix("init_payment/")
            return ok(obj("data" to obj(
                "payment_id" to payment.id, "transaction_id" to transaction,
                "redirect_URL" to base + "pay/" + payment.id + "/",
                "success_url" to base + "pay/" + payment.id + "/success/",
                "error_url" to base + "pay/" + payment.id + "/error/",
            )))
        }
        call.match("GET", "pay/*")?.let { (id) -> return payPage(call, id, null) }
        call.match("GET", "pay/*/confirm")?.let { (id) ->
            // the card is not charged: the browser goes back to the shop's error URL (its success URL once paid)
            val p = payments.firstOrNull { it.id == id } ?: return notFound("Payment $id")
            return Answer(303, "", "text/plain", location = call.url.removeSuffix("confirm/") + if (p.paid) "success/" else "error/")
        }
        call.match("GET", "pay/*/success")?.let { (id) -> return payPage(call, id, "Payment completed", true) }
        call.match("GET", "pay/*/error")?.let { (id) -> return payPage(call, id, "Payment not completed", true) }
        call.match("GET", "payments/*")?.let { (id) ->
            val p = payments.firstOrNull { it.id == id } ?: return notFound("Payment $id")
            return ok(obj("data" to obj("payment_id" to p.id, "transaction_id" to p.transactionId, "amount" to p.amount, "paid" to p.paid)))
        }
        call.match("GET", "payment_tokens_v2")?.let {
            val merchant = call.param("merchant_id") ?: return fail(400, "merchant_id is required", "merchant_id")
            if (merchant !in merchants) return fail(400, "Unknown merchant $merchant", "merchant_id")
            return ok(obj("data" to cards[merchant].orEmpty().map {
                obj("card_number" to it.substringBefore('|'), "expiry_date" to it.substringAfter('|'))
            }))
        }
        call.match("POST", "payment_tokens_v2")?.let {
            val number = call.param("card_number")?.filter { it.isDigit() }?.takeIf { it.length >= 12 }
                ?: return fail(400, "A card number is required", "card_number")
            val expiry = call.param("expiry_date") ?: return fail(400, "expiry_date is required", "expiry_date")
            val card = "**** **** **** " + number.takeLast(4)
            cards.getOrPut(call.param("merchant_id") ?: "") { LinkedHashSet() }.add("$card|$expiry")
            return ok(obj("data" to obj("card_number" to card, "expiry_date" to expiry)))
        }
        return null
    }

    /** The payment's page: the merchant, the amount and the state, and the links to pay and to go back to the shop. */
    private fun payPage(call: Call, id: String, message: String?, done: Boolean = false): Answer {
        val p = payments.firstOrNull { it.id == id } ?: return notFound("Payment $id")
        val amount = String.format(Locale.ROOT, "%.2f", p.amount)
        val page = call.url.substringBefore("/api/v1/core/") + "/api/v1/core/pay/${p.id}/"
        val links = if (done) "" else "<p><a href=\"${page}confirm/\">Pay by card</a></p><p><a href=\"${page}error/\">Cancel and return to the shop</a></p>"
        return Answer(200, "<html><body><h1>${merchants[p.merchant]!!.str("name")}</h1><p>${p.product}: $amount EUR</p>" +
            (message?.let { "<p id=\"message\">$it</p>" } ?: "") + "<p id=\"state\">Payment ${p.id} is ${if (p.paid) "paid" else "unpaid"}.</p>$links</body></html>",
            "text/html; charset=utf-8")
    }
}
