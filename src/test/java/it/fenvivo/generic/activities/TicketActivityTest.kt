/*
 * Drives TicketActivity under Robolectric the way the catalogue starts it. A product is fetched by
 * name from the products request and passed to startForProduct from a bare host activity, and the
 * started TicketActivity is taken from that host. The tests tap through the purchase by visible
 * text and poll with until() for screens that appear asynchronously. They also fetch the payment
 * page and the mailed links over HTTP themselves. The payment sheet is the SearchCardFragment
 * tagged PaymentResumeDialogFragment, and the current screen is whatever fragment sits in
 * flMainContainer.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.gson.JsonParser
import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.ProductsResponse
import it.fenvivo.generic.views.CustomWebView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import unnamed.AppStorage
import unnamed.EmailUpdateRequest
import unnamed.LoginRequest
import unnamed.PaymentWebFragment
import unnamed.ProductsRequest
import unnamed.RegisterRequest
import unnamed.SearchCardFragment
import unnamed.TicketPurchaseFragment
import unnamed.UserProfileRequest
import unnamed.standins.context
import unnamed.standins.http
import unnamed.standins.run

/**
 * Guards TicketActivity's purchase jobs as the catalogue starts it (TicketActivity.startForProduct): a product opens
 * with its name and its vendor's logo under the activity's toolbar, whose product-info item opens the product's info
 * (no transfer button there); buy and pay, where a quantity the server refuses shows the server's message and the
 * payment page ends unpaid with the app's own message; a product that asks for a tax code, checked empty, wrong, right;
 * a user whose changed address is not confirmed yet is sent to confirm it, and buys once the mailed link is opened.
 */
@RunWith(RobolectricTestRunner::class)
class TicketActivityTest {
    /**
     * Signs in when the test class is instantiated. JUnit creates one instance per test, so each
     * test starts signed in and can read the account outbox through this value.
     */
    private val servers = signedIn()

    private fun open(name: String): TicketActivity {
        // first throws when no product has that name, failing the test at once.
        val product = run<ProductsResponse>(ProductsRequest(context, agencyId = "1")).products!!.first { it.getName() == name }
        // A bare Activity acts as the catalogue, so the TicketActivity it starts can be picked up
        // from its started intents; 159 is the request code it passes.
        val catalogue = Robolectric.buildActivity(Activity::class.java).setup().get()
        TicketActivity.startForProduct(product, catalogue, 159)
        return next<TicketActivity>(catalogue).get()
    }

    private fun TicketActivity.screen() = supportFragmentManager.findFragmentById(R.id.flMainContainer)

    private fun TicketActivity.paymentSheet(): View {
        // The sheet appears asynchronously after Pay, so the lookup by tag is polled until its
        // view exists.
        until("the payment sheet") { (supportFragmentManager.findFragmentByTag("PaymentResumeDialogFragment") as? SearchCardFragment)?.view != null }
        return supportFragmentManager.findFragmentByTag("PaymentResumeDialogFragment")!!.requireView()
    }

    @Test
    fun productOpensWithItsNameAndLogoUnderTheToolbar() {
        val activity = open("Biglietto 90 minuti")
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        until("the title") { toolbar.title == activity.getString(R.string.pageTitle_ticketDetails) }
        assertEquals("Biglietto 90 minuti", activity.findViewById<View>(R.id.productHeader).text("Biglietto 90 minuti")?.let { (it as TextView).text })
        val logo = activity.findViewById<View>(R.id.productHeader).findViewById<ImageView>(R.id.vendorLogo)
        // The logo loads asynchronously, and the test treats a BitmapDrawable in the view as the
        // logo being loaded.
        until("the vendor's logo") { logo.drawable is BitmapDrawable }

        // This toolbar item must open the product's info text with the transfer button hidden.
        toolbar.menu.performIdentifierAction(R.id.menu_add_product, 0)
        shown(activity, "Una corsa, valida 90 minuti sulle linee urbane")
        assertFalse(activity.findViewById<View>(R.id.btnTransferirTicket).isShown)
    }

    @Test
    fun buyingEndsUnpaidAtThePaymentPage() {
        val activity = open("Biglietto 90 minuti")
        // Ten increments pass the ten-ticket limit in the server's message. Nine decrements later
        // bring the quantity to 2, the count the sheet shows; 2 tickets total € 2.60, which is
        // 1.30 each.
        repeat(10) { activity.findViewById<View>(R.id.incrementButton).performClick() }
        tap(activity, "Pay")
        (dialogSaying("You can buy from 1 to 10 tickets at a time") as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        repeat(9) { activity.findViewById<View>(R.id.decrementButton).performClick() }
        tap(activity, "Pay")
        val sheet = activity.paymentSheet()
        // Each summary row holds its figure in a child TextView with id value.
        assertEquals(listOf("2", "€ 2.60"), listOf(R.id.ticketNumber, R.id.ticketPrice).map { (sheet.findViewById<View>(it).findViewById<TextView>(R.id.value)).text.toString() })
        sheet.findViewById<View>(R.id.actionButton).performClick()

        until("the payment page") { (activity.screen() as? PaymentWebFragment)?.view != null }
        val web = activity.screen()!!.requireView().findViewById<CustomWebView>(R.id.webView).wv
        until("the page loading") { shadowOf(web).lastLoadedUrl != null }
        // The page is fetched again over HTTP from the URL the WebView loaded, since Robolectric's
        // WebView renders no content.
        val page = http("GET", shadowOf(web).lastLoadedUrl).second
        assertTrue(page.contains("is unpaid"))
        // the page's "Pay by card", as the browser follows it: the gateway charges nothing and sends it back to the shop
        val pay = Regex("href=\"([^\"]+)\">Pay by card").find(page)!!.groupValues[1]
        // Redirects are not followed, so the Location header is the gateway's redirect back to the
        // shop.
        val back = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(pay).build()).execute().use { it.header("Location")!! }
        // The redirect is handed to the app's WebViewClient as a main-frame redirect, as a real
        // WebView would report it. The app's generic gateway-error dialog must follow.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(back)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        (dialogSaying(activity.getString(R.string.payment_info_generic_gateway_error)) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After that dialog the activity finishes, and the host still gets RESULT_OK although
        // nothing was charged.
        until("the purchase screen closing") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun taxCodeProductAsksForTheTaxCodeOnly() {
        val activity = open("Abbonamento mensile")
        tap(activity, "Continue")
        until("the holder's form") { activity.screen()?.view?.findViewById<View>(R.id.payButton) != null }
        val form = activity.screen() as TicketPurchaseFragment
        // There is no first-name field, because this product asks only for the tax code.
        assertNull(form.firstNameEdit)
        val code = form.requireView().findViewById<EditText>(R.id.et_value)
        tap(activity, "Pay")
        // An empty code is refused on the form itself, with the app's own message.
        assertEquals(activity.getString(R.string.fiscal_code_not_provided), code.error)
        code.setText("RSSMRA80A01H501A")
        tap(activity, "Pay")
        // This code is refused by the server, so its error text arrives later and is polled for.
        until("the server's refusal") { code.error == "Enter a valid tax code" }
        code.setText("RSSMRA80A01H501U")
        tap(activity, "Pay")
        // Once the code is accepted, the payment sheet shows the € 31.00 price.
        assertTrue(activity.paymentSheet().text("€ 31.00") != null)
    }

    @Test
    fun theTaxCodesPageIsTheOneOfTheAgencyInUse() {
        val activity = open("Abbonamento mensile")
        // The bundled config is stored with agency_id set to 2, while the product was fetched with
        // agencyId 1. The tax-codes link must follow the stored agency.
        val config = JsonParser.parseString(context.resources.openRawResource(R.raw.config).reader().readText()).asJsonObject
        config.addProperty("agency_id", "2")
        AppStorage.getInstance().saveTeseoConfigs(config.toString())
        activity.onConfirmClicked("tag.request_certification")
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().endsWith("?vendor=2"))
    }

    @Test
    fun buyingWithAChangedAddressUnconfirmedGoesOnOnceTheMailedLinkIsOpened() {
        // A fresh address on each run, so registration never meets an existing account.
        val email = "buyer-" + UUID.randomUUID().toString().take(8) + "@example.org"
        // Re-evaluated on each call: the last word of the newest mail is its link.
        val link = { servers.accounts.outbox.last().second.substringAfterLast(' ') }
        run<Response>(RegisterRequest(email, "long-enough-1", context))
        // Opening the first link confirms the original address, so the login that follows
        // succeeds.
        http("GET", link())
        run<Response>(LoginRequest(email, "long-enough-1", context))
        AppStorage.getInstance().saveUser(run<ProfileResponse>(UserProfileRequest(context)).data!!)
        // After this change the new address is unconfirmed.
        run<Response>(EmailUpdateRequest("new-$email", context))
        val activity = open("Biglietto 90 minuti")
        tap(activity, "Pay")
        // Pay now opens EmailVerificationActivity instead of the payment sheet.
        val verification = next<EmailVerificationActivity>(activity).get()
        verification.click(R.id.resendMailButton)
        dialogSaying("Confirmation link sent to new-$email")
        // Opening the newly mailed link confirms the changed address, so the next Pay reaches the
        // payment sheet.
        assertEquals(200, http("GET", link()).first)
        tap(activity, "Pay")
        activity.paymentSheet()
    }
}
