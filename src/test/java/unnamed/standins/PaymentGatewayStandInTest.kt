package unnamed.standins

import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.paygtw.InitPaymentResponse
import it.fenvivo.generic.rest.response.paygtw.PaymentTokensResponse
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.PaymentRequest
import unnamed.PaymentToken
import unnamed.PaymentTokensRequest
import unnamed.SaveCardTask
import unnamed.TicketPurchaseRequest

/** The payment gateway stand-in (billing): payments it opens stay unpaid until the test pays one. */
@RunWith(RobolectricTestRunner::class)
class PaymentGatewayStandInTest {
    private val servers = standIns()

    private fun cards(merchant: String) = run<PaymentTokensResponse>(PaymentTokensRequest(context, merchant)).tokens!!.map { it.cardNumber }

    @Test
    fun paymentsStayUnpaidUntilTheTestPaysThem() {
        val bus = run<CreatePurchaseResponse>(TicketPurchaseRequest(context, "1", 1, null, null, null, null, null, null))
        val rail = run<CreatePurchaseResponse>(TicketPurchaseRequest(context, "4", 1, 201, 202, null, null, null, null))
        val busPayment = run<InitPaymentResponse>(PaymentRequest(bus, context))
        val railPayment = run<InitPaymentResponse>(PaymentRequest(rail, context))
        val busPage = busPayment.getRedirectUrl()!!
        assertTrue(busPage.endsWith("/paygw.payments.example/api/v1/core/pay/" + servers.payments.paymentOf(bus.getTransactionId()!!)!!.id + "/"))
        assertEquals(busPage + "success/", busPayment.getSuccessUrl())
        assertTrue(http("GET", busPage).second.contains("Biglietto 90 minuti: 1.30 EUR"))
        assertTrue(http("GET", railPayment.getRedirectUrl()!!).second.contains("Biglietto treno: " + String.format(java.util.Locale.ROOT, "%.2f", rail.getTotalAmount()) + " EUR"))
        assertTrue(http("GET", busPage).second.contains("is unpaid"))
        assertFalse(cards("FV-BUS-01").contains("**** **** **** 0005"))

        servers.payments.markPaid(servers.payments.paymentOf(bus.getTransactionId()!!)!!.id, "378282246310005")
        assertTrue(http("GET", busPage).second.contains("is paid"))
        assertTrue(http("GET", railPayment.getRedirectUrl()!!).second.contains("is unpaid"))
        assertTrue(cards("FV-BUS-01").contains("**** **** **** 0005"))
        assertFalse(cards("FV-RAIL-02").contains("**** **** **** 0005"))

        val unknown = run<Response>(PaymentTokensRequest(context, "FV-NONE"))
        assertEquals("Unknown merchant FV-NONE", unknown.getHeader("merchant_id"))
    }

    @Test
    fun savedCardIsKeptMasked() {
        fun save(number: String) = run<Response>(SaveCardTask(PaymentToken().apply { cardNumber = number; expiryDate = "09/29" }, context))

        assertTrue(save("4111 1111 1111 1234").isSuccess())
        assertTrue(http("POST", "https://paygw.example/api/v1/core/payment_tokens_v2/", """{"card_number":"5500000000000004","expiry_date":"01/30"}""")
            .second.contains("**** **** **** 0004"))
        assertEquals("A card number is required", save("12").getHeader("card_number"))
    }
}
