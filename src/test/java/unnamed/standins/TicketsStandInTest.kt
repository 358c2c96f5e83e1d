package unnamed.standins

import android.app.Application
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.AgenciesResponse
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse
import it.fenvivo.generic.rest.response.smarticket.GetPurchaseResponse
import it.fenvivo.generic.rest.response.smarticket.InvoiceResponse
import it.fenvivo.generic.rest.response.smarticket.ProductsResponse
import it.fenvivo.generic.rest.response.smarticket.PurchasesResponse
import it.fenvivo.generic.rest.response.smarticket.SearchProductsByLocationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xms.g.maps.model.LatLng
import unnamed.AgenciesRequest
import unnamed.GetPurchaseRequest
import unnamed.GreenApesProfileRequest
import unnamed.InvoiceRequest
import unnamed.InvoiceRequest2
import unnamed.PaymentRequest
import unnamed.ProductsRequest
import unnamed.ProfileRequest
import unnamed.PurchaseListRequest
import unnamed.QrActionRequest
import unnamed.SearchProductsByLocationRequest
import unnamed.SendPurchaseEmailRequest
import unnamed.ServiceRequest
import unnamed.TicketCache
import unnamed.TicketPurchaseRequest

/** The tickets backend stand-in answering the app's catalogue, purchase, ticket, invoice and GreenApes requests. */
@RunWith(RobolectricTestRunner::class)
class TicketsStandInTest {
    private val servers = standIns()

    private fun search(from: LatLng, to: LatLng) = run<SearchProductsByLocationResponse>(SearchProductsByLocationRequest(context, from, to, null, null))

    @Test
    fun vendorsAndProductsOfTheAgency() {
        assertEquals(listOf("Fenvivo Bus", "Fenvivo Rail"), run<AgenciesResponse>(AgenciesRequest(context)).agencies!!.map { it.name })
        val bus = run<ProductsResponse>(ProductsRequest(context, agencyId = "1")).products!!
        assertEquals(listOf("Biglietto 90 minuti" to "1.30", "Biglietto giornaliero" to "4.00", "Abbonamento mensile" to "31.00"), bus.map { it.getName() to it.getPrice() })
        assertEquals(0, run<ProductsResponse>(ProductsRequest(context, agencyId = "2")).products!!.size)
        assertEquals(0, run<ProductsResponse>(ProductsRequest(context, agencyGroup = "elsewhere")).products!!.size)
    }

    @Test
    fun productsForATripArePricedByItsLength() {
        val bus = search(LatLng(39.2166, 9.1078), LatLng(39.2045, 9.1575))
        assertEquals(listOf("1"), bus.routes!!.map { it.shortName })
        assertEquals("Biglietto 90 minuti" to "1.30", bus.products!![0].let { it.getName() to it.getPrice() })
        val airport = search(LatLng(39.2159, 9.1066), LatLng(39.2553, 9.0573)).products!!.single()
        val decimo = search(LatLng(39.2159, 9.1066), LatLng(39.3106, 8.9717)).products!!.single()
        assertEquals("Elmas Aeroporto" to "Decimomannu", airport.getDestinationStop()!!.stopName to decimo.getDestinationStop()!!.stopName)
        assertTrue(1.0 < airport.getPrice()!!.toDouble() && airport.getPrice()!!.toDouble() < decimo.getPrice()!!.toDouble())
    }

    @Test
    fun purchasesBecomeTicketsOncePaid() {
        val single = run<CreatePurchaseResponse>(TicketPurchaseRequest(context, "1", 2, null, null, null, null, null, null))
        assertEquals(Triple(2.6, 2, "FV-BUS-01"), Triple(single.getTotalAmount(), single.getProductItems(), single.getMerchantId()))
        val train = run<CreatePurchaseResponse>(TicketPurchaseRequest(context, "4", 1, 201, 204, null, null, null, null))
        assertEquals("FV-RAIL-02" to "Cagliari Stazione - Decimomannu", train.getMerchantId() to train.getFreeText())
        val missing = run<Response>(TicketPurchaseRequest(context, "3", 1, null, null, "Anna", null, null, null))
        assertEquals("surname is required for Abbonamento mensile", missing.getHeader("surname"))

        val id = single.getId()!!
        val unpaid = run<GetPurchaseResponse>(GetPurchaseRequest(id, context)).data!!
        assertEquals("" to "Awaiting payment of 2.60 EUR", unpaid.qrCodeString to unpaid.alerts!![0].message)
        assertEquals(400, run<Response>(QrActionRequest.createValidate(context, id, "", false)).statusCode)
        run<Response>(PaymentRequest(single, context))
        servers.payments.markPaid(servers.payments.paymentOf(single.getTransactionId()!!)!!.id, "4111111111111111")

        val ticket = run<GetPurchaseResponse>(GetPurchaseRequest(id, context)).data!!
        assertTrue(ticket.qrCodeString.startsWith("FV|$id|1|"))
        TicketCache.init(context as Application).clear() // the cache the purchase list keeps for 30 s
        assertEquals(listOf(id), run<PurchasesResponse>(PurchaseListRequest(context, false)).purchases!!.map { it.id })
        assertEquals("qrcode_string", run<Response>(QrActionRequest.createValidate(context, id, "FV|other", false)).getHeaders()!!.keys.single())
        assertTrue(run<Response>(QrActionRequest.createValidate(context, id, ticket.qrCodeString, false)).isSuccess)
        assertTrue(run<Response>(QrActionRequest.createValidate(context, id, ticket.qrCodeString, false)).isEa01Error())
        assertTrue(run<Response>(QrActionRequest.createCheckout(context, id, ticket.qrCodeString, false)).isSuccess)
        TicketCache.instance.clear()
        assertEquals(listOf(id), run<PurchasesResponse>(PurchaseListRequest(context, true)).purchases!!.map { it.id })

        val sent = run<DataMessageResponse>(SendPurchaseEmailRequest(context, id, "friend@example.org"))
        assertEquals("Ticket $id (Biglietto 90 minuti) sent to friend@example.org", sent.getMessageText())
        assertEquals(400, run<Response>(SendPurchaseEmailRequest(context, id, "friend")).statusCode)

        val invoice = single.getInvoiceId()!!
        assertEquals("Enter a valid fiscal code or VAT number", run<Response>(InvoiceRequest(invoice, "Anna", "Rossi", "123", context)).getHeader("fiscal_code"))
        assertEquals(400, run<Response>(InvoiceRequest(train.getInvoiceId()!!, "Anna", "Rossi", "RSSNNA80A41B354X", context)).statusCode)
        assertEquals(201, run<Response>(InvoiceRequest(invoice, "Anna", "Rossi", "RSSNNA80A41B354X", context)).statusCode)
        assertTrue(run<Response>(InvoiceRequest2(invoice, context)) is InvoiceResponse)
        assertEquals(404, run<Response>(InvoiceRequest2("INV-none", context)).statusCode)
    }

    @Test
    fun greenApesProfileOfTheDevice() {
        val profile = "https://tickets-backend.example/api/v2/greenapes/profile/"
        assertEquals(404, run<Response>(ProfileRequest(context)).statusCode)
        assertTrue(run<Response>(GreenApesProfileRequest(context, "anna_g")).isSuccess)
        assertTrue(run<Response>(ProfileRequest(context)).isSuccess)
        assertTrue(http("GET", profile).second.contains("\"username\":\"anna_g\""))
        run<Response>(GreenApesProfileRequest(context, "marco_p"))
        assertTrue(http("GET", profile).second.contains("\"username\":\"marco_p\""))
        assertTrue(run<Response>(ServiceRequest(context)).isSuccess)
        assertEquals(404, run<Response>(ProfileRequest(context)).statusCode)
        assertEquals(404, run<Response>(ServiceRequest(context)).statusCode)
    }
}
