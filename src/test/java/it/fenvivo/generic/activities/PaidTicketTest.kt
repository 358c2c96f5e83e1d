/*
 * Each test starts from signedIn() and makes a paid ticket with paidTicket, then drives
 * MainActivity and TicketActivity by on-screen text and view ids. paidTicket creates the purchase,
 * starts its payment, settles it with markPaid on the payments server, and returns the purchase
 * id. detail opens My tickets in a new MainActivity, taps the ticket and returns the
 * TicketActivity that was started, so each call shows the ticket's current state.
 */
package it.fenvivo.generic.activities

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse
import it.fenvivo.generic.scanner.MyZBarZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer
import unnamed.PaymentRequest
import unnamed.QrActionRequest
import unnamed.RequestInvoiceDialogFragment
import unnamed.TicketPurchaseRequest
import unnamed.standins.context
import unnamed.standins.run
import unnamed.standins.views

/**
 * Guards a paid ticket through the app's own classes (bought through the app's requests, paid by the test's own
 * markPaid): My tickets lists it and opens its detail; QR validation by scanning (an unknown code refused with the
 * server's message, a vehicle's code validating it, as the detail shows when opened again); ticket info and the invoice
 * request (the tax code checked by the app, a valid request confirmed); the transfer to another user's address; the
 * multi-select deletion of an expired ticket.
 */
@RunWith(RobolectricTestRunner::class)
class PaidTicketTest {
    /**
     * The sign-in runs once per test instance, before any test body.
     */
    private val servers = signedIn()

    private fun paidTicket(): String {
        val purchase = run<CreatePurchaseResponse>(TicketPurchaseRequest(context, "1", 1, null, null, null, null, null, null))
        run<Response>(PaymentRequest(purchase, context))
        servers.payments.markPaid(servers.payments.paymentOf(purchase.getTransactionId()!!)!!.id, "4111111111111111")
        return purchase.getId()!!
    }

    /**
     * Selecting the tickets item on the bottom bar shows My tickets.
     */
    private fun myTickets() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemTickets
    }

    private fun detail(): TicketActivity {
        val main = myTickets()
        tap(main, "Biglietto 90 minuti")
        return next<TicketActivity>(main).get()
    }

    /**
     * Presses the positive button of the dialog that shows the message; the cast throws if that
     * dialog is not an AlertDialog.
     */
    private fun ok(message: String) = (dialogSaying(message) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Taps Validate and scans [code] with the scanner the ticket screen opens. */
    private fun scan(ticket: TicketActivity, code: String) {
        tap(ticket, "Validate")
        // The ticket screen starts the scanner for a result, so the test builds the scanner from
        // that same intent, hands the code to its result handler, and passes the scanner's result
        // code and intent back to the ticket screen.
        var started: ShadowActivity.IntentForResult? = null
        until("the scanner") { shadowOf(ticket).nextStartedActivityForResult?.also { started = it } != null }
        val scanner = Robolectric.buildActivity(ScanQrZbarZXingActivity::class.java, started!!.intent).setup().get()
        scanner.findViewById<MyZBarZXingScannerView>(R.id.zbarScanner).resultHandler!!.handleResult(code)
        shadowOf(ticket).receiveResult(started!!.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun scanningAVehicleCodeValidatesTheTicket() {
        paidTicket()
        // Gives the scanner a camera feature, the camera permission, and media that the shadow
        // player can prepare (100 ms long, no delay).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val ticket = detail()
        // A code the server does not accept is refused with the server's message in a dialog,
        // which is dismissed before the next scan.
        scan(ticket, "FV-TRAM-1")
        ok("The code FV-TRAM-1 is not one of a Fenvivo Bus vehicle")
        scan(ticket, "FV-BUS-101")
        until("the ticket screen closing") { ticket.isFinishing }
        // When the detail is opened again, the checkout button is shown, the sign that the ticket
        // was validated.
        assertTrue(detail().findViewById<View>(R.id.checkoutButton).isShown)
    }

    @Test
    fun ticketInfoRequestsTheInvoice() {
        paidTicket()
        val ticket = detail()
        // The info screen is reached through the toolbar's menu_add_product item.
        ticket.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_add_product, 0)
        tap(ticket, "Request invoice")
        // The sheet is a dialog fragment found by its TAG, and its view exists only once it is
        // shown.
        until("the invoice sheet") { ticket.supportFragmentManager.findFragmentByTag(RequestInvoiceDialogFragment.TAG)?.view != null }
        val sheet = ticket.supportFragmentManager.findFragmentByTag(RequestInvoiceDialogFragment.TAG)!!.requireView()
        fun field(id: Int) = sheet.findViewById<View>(id).findViewById<EditText>(R.id.et_value)
        assertEquals(ticket.getString(R.string.insert_name), field(R.id.tdeiNome).hint.toString())
        field(R.id.tdeiNome).setText("Anna")
        field(R.id.tdeiCognome).setText("Rossi")
        // A tax code of 15 characters must be refused on the field with the 16-character message;
        // adding one character lets the request through.
        field(R.id.tdeiCodiceFiscale).setText("RSSNNA80A41B354")
        sheet.findViewById<View>(R.id.btnRequest).performClick()
        assertEquals(ticket.getString(R.string.tax_code_must_be_16_chars), field(R.id.tdeiCodiceFiscale).error)
        field(R.id.tdeiCodiceFiscale).setText("RSSNNA80A41B354N")
        sheet.findViewById<View>(R.id.btnRequest).performClick()
        dialogSaying(ticket.getString(R.string.invoice_sent_ok))
    }

    @Test
    fun ticketIsTransferredToAnotherUser() {
        paidTicket()
        val ticket = detail()
        val toolbar = ticket.findViewById<Toolbar>(R.id.toolbar)
        // The transfer item is not in the menu at first, so the test waits for it before using it.
        until("the transfer item") { toolbar.menu.findItem(R.id.menu_transfer_ticket) != null }
        toolbar.menu.performIdentifierAction(R.id.menu_transfer_ticket, 0)
        until("the recipient's field") { ticket.findViewById<EditText>(R.id.qr_code)?.isShown == true }
        ticket.findViewById<EditText>(R.id.qr_code).setText("marco.pinna@example.org")
        ticket.findViewById<View>(R.id.submit_btn).performClick()
        // The summary must name the recipient before the second submit confirms the transfer.
        until("the transfer's summary") { ticket.findViewById<View>(R.id.submit)?.isShown == true }
        shown(ticket, "marco.pinna@example.org")
        ticket.findViewById<View>(R.id.submit).performClick()
        shown(ticket, ticket.getString(R.string.ticket_transfer_successful))
    }

    @Test
    fun expiredTicketIsDeleted() {
        val id = paidTicket()
        // Validating and then checking out directly on the server uses the ticket up, so it is
        // listed under Expired.
        run<Response>(QrActionRequest.createValidate(context, id, "FV-BUS-205", false))
        run<Response>(QrActionRequest.createCheckout(context, id, "FV-BUS-205-END", false))
        val main = myTickets()
        tap(main, "Expired")
        var row = shown(main, "Biglietto 90 minuti")
        // Climbs from the ticket text to the nearest ancestor that takes long clicks, which is the
        // row.
        while (!row.isLongClickable) row = row.parent as View
        row.performLongClick()
        // The delete item belongs to the selection menu, so it is searched among all the window's
        // views rather than the toolbar.
        until("the selection's delete item") { views(main.window.decorView).any { it.id == R.id.menu_delete_tickets && it.isShown } }
        views(main.window.decorView).first { it.id == R.id.menu_delete_tickets }.performClick()
        // The confirmation is the singular form of the delete plural, matching the one selected
        // ticket.
        ok(main.resources.getQuantityString(R.plurals.delete_tickets_confirm, 1))
        until("the ticket gone") { main.window.decorView.text("Biglietto 90 minuti") == null }
    }
}
