/*
 * Hosts the ticket purchase, payment, invoice, transfer and redeem screens in one container,
 * choosing the first screen from a JSON-encoded Ticket or Ticket2 extra written by the launcher
 * methods. Fragment and dialog callbacks then swap in the next fragment, show a dialog, or finish
 * the activity, sometimes clearing part of TicketCache and setting RESULT_OK first. The purchase
 * fragment is kept in initialProductFragment or productFragment so that a resume request from the
 * payment summary dialog can retry payment on it. Confirm and message dialogs report back by tag,
 * and onConfirmClicked branches on that tag.
 */
package it.fenvivo.generic.activities

import it.fenvivo.generic.R
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.TicketInfoFragment
import it.fenvivo.generic.rest.response.paygtw.InitPaymentResponse
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse
import it.fenvivo.generic.utils.GsonWrapper
import unnamed.ApiEndpoints2
import unnamed.ConfirmDialogFragment
import unnamed.RequestInvoiceDialogFragment
import unnamed.Invoice
import unnamed.MessageDialogFragment
import unnamed.PaymentWebFragment
import unnamed.ProductDetailFragment
import unnamed.SearchCardFragment
import unnamed.Ticket
import unnamed.Ticket2
import unnamed.TicketCache
import unnamed.TicketPurchaseFragment
import unnamed.TransferTicketResumeFragment
import unnamed.TransferTicketIntroFragment

class TicketActivity :
        BaseActivity(),
        ProductDetailFragment.OnDetailActionListener,
        SearchCardFragment.PaymentResumeListener,
        PaymentWebFragment.PaymentFragmentListener,
        TicketInfoFragment.TicketInfoListener,
        RequestInvoiceDialogFragment.OnRequestInvoiceFragmentListener,
        TransferTicketIntroFragment.TransferTicketListener,
        TransferTicketResumeFragment.TransferTicketInteractionListener,
        ConfirmDialogFragment.OnConfirmListener,
        MessageDialogFragment.MessageDialogListener {

  /** Static launcher methods for activity start. */
    companion object {

        /**
         * Encodes the product with the shared Gson instance; onCreate decodes the same
         * "key_product" extra with that instance, so both keys must stay in step. The outcome
         * reaches the caller's onActivityResult with requestCode.
         */
        fun startForProduct(product: Ticket, activity: Activity, requestCode: Int) {
            val intent = Intent(activity, TicketActivity::class.java)
            intent.putExtra("key_product", GsonWrapper.getOrCreateGson().toJson(product))
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * onCreate checks "key_product" before "key_purchase", so an intent carrying both extras
         * would open the product flow.
         */
        fun startForPurchase(purchase: Ticket2, activity: Activity, requestCode: Int) {
            val intent = Intent(activity, TicketActivity::class.java)
            intent.putExtra("key_purchase", GsonWrapper.getOrCreateGson().toJson(purchase))
            activity.startActivityForResult(intent, requestCode)
        }

    }

    override fun getFragmentLayoutId(): Int = R.id.flMainContainer

    override fun shouldShowHomeButton(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)
        // Keeps the ticket screens out of screenshots and the recent apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        val intent = intent
        if (intent != null) {
            // With neither extra present the container stays empty.
            if (intent.hasExtra("key_product")) {
                val product = GsonWrapper.getOrCreateGson().fromJson(intent.getStringExtra("key_product"), Ticket::class.java)
                // The cast throws ClassCastException unless the factory returns a
                // TicketPurchaseFragment. The reference is kept so onResumeRequested can retry
                // payment when no product was added later.
                initialProductFragment = ProductDetailFragment.newProductFragment(product) as TicketPurchaseFragment
                showScreen(initialProductFragment!!, false)
            } else if (intent.hasExtra("key_purchase")) {
                val purchase = GsonWrapper.getOrCreateGson().fromJson(intent.getStringExtra("key_purchase"), Ticket2::class.java)
                showScreen(ProductDetailFragment.newPurchaseFragment(purchase), false)
            }
        }
    }

  /**
   * Set only when the activity opens in product mode, and used by onResumeRequested as the
   * fallback retry target.
   */
  var initialProductFragment: TicketPurchaseFragment? = null

  /**
   * Replaced on each onProductAdded call and preferred over initialProductFragment when a payment
   * is retried.
   */
  var productFragment: TicketPurchaseFragment? = null

  // region Fragments
  var paymentResumeDialog: SearchCardFragment? = null
  /**
   * Holds the most recent invoice dialog, replaced on every onInvoiceLoaded call.
   */
  var invoiceDialog: RequestInvoiceDialogFragment? = null
  // endregion


  override fun onCancelRequested() = supportFragmentManager.popBackStack()

  /**
   * The payment summary is shown as a dialog over the current screen, and the reference lets
   * onResumeRequested dismiss it.
   */
  override fun onPurchaseCreated(createPurchaseResponse: CreatePurchaseResponse) {
    paymentResumeDialog = SearchCardFragment.newInstance(createPurchaseResponse) as SearchCardFragment
    paymentResumeDialog!!.show(supportFragmentManager, "PaymentResumeDialogFragment")
  }

  /**
   * Drops the fresh cache entries and hands RESULT_OK back to the launching activity.
   */
  override fun onLoginRequired() {
    TicketCache.instance.removeFresh()
    setResult(RESULT_OK)
    finish()
  }

  /**
   * No result is set here, so the caller receives Android's default RESULT_CANCELED.
   */
  override fun onBackToHome() {
    TicketCache.instance.removeExpired()
    finish()
  }

  /**
   * Dismisses the summary dialog first, then retries on the latest purchase fragment; if neither
   * fragment was set, nothing is retried.
   */
  override fun onResumeRequested() {
    paymentResumeDialog?.dismiss()
    (productFragment ?: initialProductFragment)?.retryPayment()
  }

  override fun onInvoiceLoaded(invoice: Invoice) {
    invoiceDialog = RequestInvoiceDialogFragment.newInstance(invoice) as RequestInvoiceDialogFragment
    invoiceDialog!!.show(supportFragmentManager, RequestInvoiceDialogFragment.TAG)

  }

  override fun onPurchaseConfirmed(purchase: Ticket2) {
    replaceFragment(TicketInfoFragment.newInstanceForPurchase(purchase), true, "PurchaseFragment")
  }

  override fun onPaymentInitialized(initPaymentResponse: InitPaymentResponse, invoiceId: String) {
    replaceFragment(PaymentWebFragment.newInstance(initPaymentResponse, invoiceId), true, "ProductFragment2")
  }

  override fun onProductAdded(product: Ticket, pQuantity: Int) {
    productFragment = ProductDetailFragment.newProductFragmentWithQuantity(product, pQuantity) as TicketPurchaseFragment
    replaceFragment(productFragment!!, true, "ProductFragment")
  }

  override fun onTransferConfirmed(email: String, purchase: Ticket2) {
    replaceFragment(TransferTicketResumeFragment.newInstance(email, purchase), true, "TransferTicketIntroFragment")
  }

  override fun onProductSelected(product: Ticket) {
    replaceFragment(TicketInfoFragment.newInstanceForProduct(product), true, "ProductFragment")
  }

  override fun onPurchaseSelected(purchase: Ticket2) {
    replaceFragment(TransferTicketIntroFragment.newInstance(purchase), true, null)
  }

  /**
   * Gives the same result as onLoginRequired but leaves TicketCache untouched.
   */
  override fun onRetryInvoice() {
    setResult(RESULT_OK)
    finish()
  }

  /**
   * Only "tag.request_certification" stays open; any other tag, such as "tag.back_to_tickets" or
   * "tag.finish", finishes the activity.
   */
  override fun onConfirmClicked(tag: String) {
    when (tag) {
        "tag.request_certification" -> {
            // FragmentManager throws IllegalStateException if the back stack is popped after the
            // state has been saved, so the pop is skipped in that case.
            if (!supportFragmentManager.isStateSaved()) {
                supportFragmentManager.popBackStack()
            }
            // The tax code page opens in whichever app handles ACTION_VIEW, and this activity
            // stays open beneath it.
            startActivity(Intent("android.intent.action.VIEW", Uri.parse(ApiEndpoints2.taxCodesFullUrl)))
        }
        else -> {
            finish()
        }
    }
  }

  /** The "tag.finish" messages (transfer, redeem) close the screen as onConfirmClicked does. */
  override fun onOkClicked(tag: String) = onConfirmClicked(tag)

  override fun onSecondButton(tag: String, bundle: Bundle?) {}

  override fun onCancel() {
    startActivity(Intent(this, EmailVerificationActivity::class.java))
  }

  /**
   * Behaves like onLoginRequired: fresh entries are removed and RESULT_OK is returned.
   */
  override fun onInvoiceError() {
    TicketCache.instance.removeFresh()
    setResult(RESULT_OK)
    finish()
  }

  /**
   * Because the message uses "tag.finish", tapping OK goes through onOkClicked to
   * onConfirmClicked, which finishes the activity.
   */
  override fun onRefresh() {
    showScreen(MessageDialogFragment.newInstance("tag.finish", getString(R.string.redeem_successful_remember_validate),
            firstButtonText = getString(R.string.ok_btn)), needsLogin = false)
  }

  /**
   * Returns null when the layout has no view with that id, or when the view is not a Toolbar.
   */
  override fun getToolbar(): Toolbar? {
    val view = findViewById<View>(R.id.toolbar)
    if (view is Toolbar) {
      return view
    }
    return null
  }

  /**
   * The success message uses "tag.finish", so dismissing it with its button closes the activity.
   */
  override fun onTransferSuccess(message: String) {
    replaceFragment(MessageDialogFragment.newInstance("tag.finish", message,
            firstButtonText = getString(R.string.finish_btn)), true, null)
  }

  /**
   * Uses "tag.request_certification", which onConfirmClicked turns into opening the tax code page.
   */
  override fun onMessage(message: String) {
    val dialogFragment = ConfirmDialogFragment.newInstance("tag.request_certification", message,
        "Nuova richiesta", R.drawable.new_request, "Compila il modulo")
    showScreen(dialogFragment)
  }

  /**
   * Uses "tag.back_to_tickets", which onConfirmClicked handles by finishing the activity.
   */
  override fun onError(message: String) {
    val dialogFragment = ConfirmDialogFragment.newInstance("tag.back_to_tickets", message,
        "Richiesta in attesa", R.drawable.pending_request, "Torna ai biglietti")
    showScreen(dialogFragment)
  }
}
