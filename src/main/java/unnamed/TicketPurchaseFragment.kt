/*
 * Builds a ticket purchase screen on top of ProductDetailFragment and runs a purchase, a payment
 * or a voucher redemption from it. onCreateView adds rows to the detail list based on the
 * product's required purchase fields, then picks one footer button. onClick sends that button to a
 * hand-off to the listener, to form validation or to voucher validation. Validation sends a
 * request through executeRequest and keeps its Future, so a new request of the same kind cancels
 * the previous one. onTaskStarted and onTaskFinished show loading and route results by task tag,
 * and the purchase handler stores the response and invoice id that the payment step needs later.
 */
package unnamed

import it.fenvivo.generic.R
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton

import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.paygtw.InitPaymentResponse
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse
import it.fenvivo.generic.views.LinearLayoutWithSeparator
import it.fenvivo.generic.views.TicketDetailEditItemView
import it.fenvivo.generic.views.TicketDetailItemView
import it.fenvivo.generic.views.TicketEffectiveDateChangerItemView
import it.fenvivo.generic.views.TicketQuantityChangerItemView

import java.util.ArrayList
import java.util.concurrent.Future

class TicketPurchaseFragment : ProductDetailFragment(), View.OnClickListener {

    /**
     * Rows created in onCreateView. Each stays null when the branch that runs there does not
     * create it, and the safe calls in the response handlers and onClick depend on that.
     */
    var quantityChanger: TicketQuantityChangerItemView? = null
    var priceItem: TicketDetailItemView? = null
    var firstNameEdit: TicketDetailEditItemView? = null
    var lastNameEdit: TicketDetailEditItemView? = null
    var fiscalCodeEdit: TicketDetailEditItemView? = null
    var effectiveDateChanger: TicketEffectiveDateChangerItemView? = null
    var voucherCodeEdit: TicketDetailEditItemView? = null

    /**
     * Set only by a successful purchase response. startPayment dereferences it with !!, so a
     * purchase must succeed before any payment starts.
     */
    var purchaseResponse: CreatePurchaseResponse? = null
    /**
     * Invoice id of the created purchase. It is handed to onPaymentInitialized together with the
     * payment response; if it is still null at that point, a generic error is shown instead.
     */
    var purchaseCode: String? = null

    /**
     * Handles of in-flight requests, one per kind. They are kept only so a new request can cancel
     * the previous one, because results arrive through onTaskFinished.
     */
    var purchaseFuture: Future<*>? = null
    var paymentFuture: Future<*>? = null
    var voucherFuture: Future<*>? = null

    /**
     * All three tags show the loading indicator, and the matching handlers hide it in their
     * finally blocks. Tags not listed here are left entirely to the base class.
     */
    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        when (taskTag) {
            "yTl6" -> showLoading()
            "GMi" -> showLoading()
            "i73sT2" -> showLoading()
        }
    }

    /**
     * The base class handles each finished task first; then each listed tag is dispatched to its
     * own handler.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, resultCode: Int) {
        super.onTaskFinished(taskTag, response, resultCode)
        when (taskTag) {
            "yTl6" -> handlePurchaseResponse(taskTag, response)
            "GMi" -> handlePaymentResponse(taskTag, response)
            "i73sT2" -> handleVoucherResponse(taskTag, response)
        }
    }

    /**
     * Starts the payment again with the stored purchaseResponse, without creating a new purchase.
     */
    fun retryPayment() {
        startPayment()
    }


    override fun getScreenName(): String = "acquista"


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The purchase layout must be added to v before any row is created, since detailList is
        // looked up through v. Rows are appended in creation order, which fixes their order on
        // screen.
        val v = super.onCreateView(inflater, container, savedInstanceState)

        v?.findViewById<FrameLayout>(R.id.contentContainer)?.addView(
            LayoutInflater.from(attachedContext!!)
                .inflate(R.layout.layout_ticket_purchase, container, false)
        )

        // With requestCode 123, the screen shows quantity, price and voucher rows and ends with a
        // go-ahead, redeem or pay button. Otherwise it shows holder-data rows and always ends with
        // a pay button.
        if (requestCode == 123) {

            // Coupons get neither a quantity row nor a price row. The quantity picker appears only
            // when "quantity" is a required field, and the value starts at "1" in either case.
            if (product.getCoupon() != true) {

                quantityChanger = TicketQuantityChangerItemView(attachedContext!!)
                quantityChanger!!.title = getString(R.string.quantity)
                quantityChanger!!.value = "1"
                quantityChanger!!.showQuantityPicker = product.getPurchaseRequiredFields()?.contains("quantity") == true
                v?.findViewById<LinearLayoutWithSeparator>(R.id.detailList)?.addView(quantityChanger)

                priceItem = TicketDetailItemView(attachedContext!!)
                priceItem!!.setTitle(getString(R.string.single_price))
                priceItem!!.setValue(getString(R.string.x_euros_string, product.getPrice()))
                v?.findViewById<LinearLayoutWithSeparator>(R.id.detailList)?.addView(priceItem)
            }

            // The list is copied, so the removals below do not change the product's own list. A
            // null list throws here on the !!.
            val remainingFields = ArrayList(product.getPurchaseRequiredFields()!!)

            if (remainingFields.contains("voucher_code")) {

                voucherCodeEdit = TicketDetailEditItemView(attachedContext!!)
                voucherCodeEdit!!.setTitle(getString(R.string.voucher_code_title))
                voucherCodeEdit!!.setValueHint(getString(R.string.provide_voucher_code_hint))
                voucherCodeEdit!!.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                v?.findViewById<LinearLayoutWithSeparator>(R.id.detailList)?.addView(voucherCodeEdit)
            }

            // Fields handled on this screen; anything left needs a further step
            remainingFields.remove("voucher_code")
            remainingFields.remove("id")
            remainingFields.remove("quantity")
            remainingFields.remove("departure_stop_id")
            remainingFields.remove("destination_stop_id")

            // Any field left over means a further step is needed. Otherwise a coupon redeems and
            // anything else pays. Example: the fields [id, quantity, name] leave [name], so the
            // go-ahead button is shown even for a coupon.
            val footer: View
            if (remainingFields.isNotEmpty()) {

                footer = LayoutInflater.from(attachedContext!!)
                    .inflate(R.layout.layout_ticket_go_ahead, container, false)
                footer.findViewById<AppCompatButton>(R.id.goAheadButton)?.setOnClickListener(this)
            } else if (product.getCoupon() == true) {

                footer = LayoutInflater.from(attachedContext!!)
                    .inflate(R.layout.layout_ticket_redeem, container, false)
                footer.findViewById<AppCompatButton>(R.id.redeemButton)?.setOnClickListener(this)
            } else {

                footer = LayoutInflater.from(attachedContext!!)
                    .inflate(R.layout.layout_ticket_pay, container, false)
                footer.findViewById<AppCompatButton>(R.id.payButton)?.setOnClickListener(this)
            }

            v?.findViewById<FrameLayout>(R.id.buttonContainer)?.addView(footer)
        } else {

            // Only id and quantity are dropped here; the names that remain decide which
            // holder-data rows appear.
            val remainingFields = ArrayList(product.getPurchaseRequiredFields()!!)
            remainingFields.remove("id")
            remainingFields.remove("quantity")

            // The fiscal code takes precedence. When it is required, neither name row is created,
            // which matches the flags computed in validatePurchaseForm.
            if (remainingFields.contains("fiscal_code")) {

                fiscalCodeEdit = TicketDetailEditItemView(attachedContext!!)
                fiscalCodeEdit!!.setTitle(getString(R.string.fiscal_code))
                fiscalCodeEdit!!.setValueHint(getString(R.string.insert_fiscal_code))
                fiscalCodeEdit!!.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                v?.findViewById<LinearLayoutWithSeparator>(R.id.detailList)?.addView(fiscalCodeEdit)
            } else if (remainingFields.contains("name") || remainingFields.contains("surname")) {

                // Both name rows are created whenever either field is required, but only the
                // required ones are added to the list. A row that is not added still exists and
                // can still be read.
                firstNameEdit = TicketDetailEditItemView(attachedContext!!)
                firstNameEdit!!.setId(R.id.ticket_first_name_edit)
                firstNameEdit!!.setTitle(getString(R.string.first_name))
                firstNameEdit!!.setValueHint(getString(R.string.insert_name))
                firstNameEdit!!.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)

                lastNameEdit = TicketDetailEditItemView(attachedContext!!)
                lastNameEdit!!.setId(R.id.ticket_last_name_edit)
                lastNameEdit!!.setTitle(getString(R.string.last_name))
                lastNameEdit!!.setValueHint(getString(R.string.insert_surname))
                lastNameEdit!!.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)

                if (remainingFields.contains("name")) v?.findViewById<LinearLayoutWithSeparator>(R.id.detailList)?.addView(firstNameEdit)
                if (remainingFields.contains("surname")) v?.findViewById<LinearLayoutWithSeparator>(R.id.detailList)?.addView(lastNameEdit)
            }

            // This check is independent of the name or fiscal-code choice. The row's value becomes
            // the effective date, which stays null when the row is absent.
            if (remainingFields.contains("subscription_period")) {

                effectiveDateChanger = TicketEffectiveDateChangerItemView(attachedContext!!)
                effectiveDateChanger!!.setTitle(getString(R.string.effective_month))
                v?.findViewById<LinearLayoutWithSeparator>(R.id.detailList)?.addView(effectiveDateChanger)
            }

            // On this path the footer is always the pay button, so even a coupon goes through
            // validatePurchaseForm here rather than validateVoucher.
            val footer = LayoutInflater.from(attachedContext!!)
                .inflate(R.layout.layout_ticket_pay, container, false)
            footer?.findViewById<AppCompatButton>(R.id.payButton)?.setOnClickListener(this)

            v?.findViewById<FrameLayout>(R.id.buttonContainer)?.addView(footer)
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        UiHelper.setActivityTitleRes(getLifecycleActivity(), R.string.pageTitle_ticketDetails)
    }

    /**
     * Each cancel passes its stored handle to the base class's cancelFuture. The handle is still
     * null if no request of that kind has been sent yet.
     */
    fun cancelPurchaseRequest() {
        cancelFuture(purchaseFuture)
    }

    fun cancelPaymentRequest() {
        cancelFuture(paymentFuture)
    }

    fun cancelVoucherRequest() {
        cancelFuture(voucherFuture)
    }
    

    /**
     * Any earlier purchase request is cancelled first, so two quick taps leave only the second one
     * in flight.
     */
    fun submitPurchase(
        firstname: String, surname: String,
        fiscalCode: String, effectiveDate: String?
    ) {

        cancelPurchaseRequest()
        // When the quantity row exists, its value replaces the inherited quantity. Without the row
        // (for coupons, or outside requestCode 123), the inherited value is sent unchanged.
        quantity = quantityChanger?.value?.toString()?.toInt() ?: quantity

        // The stop identifiers are optional and are sent as null when the product has no departure
        // or destination stop. The product id must be set.
        val request = TicketPurchaseRequest(
            appContext!!,
            product.getId()!!.toString(), quantity,
            product.getDepartureStop()?.identifier, product.getDestinationStop()?.identifier,
            firstname, surname,
            effectiveDate, fiscalCode
        )

        purchaseFuture = executeRequest(request, false)
    }

    /**
     * Requires purchaseResponse from a successful purchase. Any earlier payment request is
     * cancelled before the new one is sent.
     */
    fun startPayment() {

        cancelPaymentRequest()
        val request = PaymentRequest(purchaseResponse!!, appContext!!)
        paymentFuture = executeRequest(request, false)
    }

    /**
     * Branches are tested in order. For example, a response that is both unauthorized and carries
     * headers logs the user out and shows no field errors.
     */
    fun handlePurchaseResponse(taskTag: String, response: Response?) {

        try {

            if (response == null) {

                showGenericError(false)
            } else if (response.isSuccess()) {

                // A successful response is treated as a CreatePurchaseResponse, and its invoice id
                // becomes purchaseCode for the payment step.
                val successResponse = response as CreatePurchaseResponse
                purchaseResponse = successResponse
                purchaseCode = successResponse.getInvoiceId()!!
                listener?.onPurchaseCreated(successResponse)
            } else if (response.isEmailNotVerified()) {

                listener?.onCancel()
            } else if (response.isUnauthorized()) {

                logout()
            } else if (response.hasHeaders()) {

                // Field errors arrive keyed by the same names as the required fields and are shown
                // on the matching rows. The safe calls skip any row that was never created.
                val headers = response.getHeaders()!!

                if (headers.containsKey("name")) {

                    val firstNameError = headers["name"] as String?
                    firstNameEdit?.setError(firstNameError!!)
                }

                if (headers.containsKey("surname")) {

                    val lastNameError = headers["surname"] as String?
                    lastNameEdit?.setError(lastNameError!!)
                }

                if (headers.containsKey("fiscal_code")) {

                    val fiscalCodeError = headers["fiscal_code"] as String?
                    fiscalCodeEdit?.setError(fiscalCodeError!!)
                }
            } else if (response.errorCode == "ECF01") {

                // ECF01 goes to onMessage and ECF02 to onError. Both need a message; if it is
                // missing, the exception propagates after the finally block has hidden the loading
                // indicator.
                val message = response.errorMessage
                    ?: throw RuntimeException("Missing error message for code ECF01")
                listener?.onMessage(message)
            } else if (response.errorCode == "ECF02") {

                val message = response.errorMessage
                    ?: throw RuntimeException("Missing error message for code ECF02")
                listener?.onError(message)
            } else if (!response.hasErrorMessage()) {

                // With no message, a generic error is shown. With a message, the dialog appears
                // only while the fragment is added and started; otherwise nothing is shown.
                showGenericError(false)
            } else if (isAddedAndStarted) {

                UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
            }
        } finally {

            // Runs on every outcome, including exceptions, so the indicator shown in onTaskStarted
            // is always hidden.
            hideLoading()
        }
    }

    fun handlePaymentResponse(taskTag: String, response: Response?) {

        try {

            if (response == null) {

                showGenericError(false)
            } else if (response.isSuccess()) {

                // The listener receives the payment together with the invoice id from the purchase
                // step. Without that id, a generic error is shown instead.
                val successResponse = response as InitPaymentResponse

                if (purchaseCode != null) {

                    listener?.onPaymentInitialized(successResponse, purchaseCode!!)
                } else {

                    showGenericError(false)
                }
            } else if (response.isUnauthorized()) {

                logout()
            } else if (!response.hasErrorMessage()) {

                showGenericError(false)
            } else if (isAddedAndStarted) {

                UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
            }
        } finally {

            hideLoading()
        }
    }

    fun handleVoucherResponse(taskTag: String, response: Response?) {

        try {

            if (response == null) {

                showGenericError(false)
            } else if (response.isSuccess()) {

                // A successful redemption clears the fresh entries in TicketCache and then asks
                // the listener to refresh; no purchase or payment state is touched.
                TicketCache.instance.removeFresh()
                listener?.onRefresh()
            } else if (!response.hasErrorMessage()) {

                showGenericError(false)
            } else if (isAddedAndStarted) {

                // On this path the error uses the cancelable dialog, and only while the fragment
                // is added and started.
                UiHelper.showCancelableMessageDialog(
                    attachedContext!!,
                    response.errorMessage!!,
                    false
                )
            }
        } finally {

            hideLoading()
        }
    }

    /**
     * Without a stored token, the user is logged out and nothing is validated or sent.
     */
    fun validatePurchaseForm() {

        if (AppStorage.getInstance().getToken() == null) {

            logout()
            return
        }

        // If the required list is null, all three flags are false, so the form counts as valid and
        // is submitted with empty strings.
        val infoFields = product.getPurchaseRequiredFields()

        val hasFiscalCode = infoFields != null && infoFields.contains("fiscal_code")
        // Same precedence as the form: with the fiscal code required, name and surname are not asked.
        val hasName = infoFields != null && infoFields.contains("name") && !hasFiscalCode
        val hasSurname = infoFields != null && infoFields.contains("surname") && !hasFiscalCode

        // authString carries the trimmed first name and validationString the trimmed surname. Each
        // stays empty when its field is not required.
        var authString = ""
        var validationString = ""
        var fiscalCode = ""

        // All three checks run before the decision, so every empty field shows its error at once
        // instead of only the first one.
        var isFormValid = true

        if (hasName) {

            // firstNameEdit is created only when "fiscal_code" is absent, as hasName is.
            authString = firstNameEdit!!.getValue().toString().trim()

            if (authString.isEmpty()) {

                firstNameEdit!!.setError(getString(R.string.name_not_provided))
                isFormValid = false
            }
        }

        if (hasSurname) {

            validationString = lastNameEdit!!.getValue().toString().trim()

            if (validationString.isEmpty()) {

                lastNameEdit!!.setError(getString(R.string.surname_not_provided))
                isFormValid = false
            }
        }

        if (hasFiscalCode) {

            fiscalCode = fiscalCodeEdit!!.getValue().toString().trim()

            if (fiscalCode.isEmpty()) {

                fiscalCodeEdit!!.setError(getString(R.string.fiscal_code_not_provided))
                isFormValid = false
            }
        }

        if (isFormValid) {

            // Null when the effective-date row was not created.
            val selectedDate = effectiveDateChanger?.getValue()?.toString()
            submitPurchase(authString, validationString, fiscalCode, selectedDate)
        }
    }

    /**
     * Same token check as the purchase form. A missing token logs the user out before the voucher
     * field is read.
     */
    fun validateVoucher() {

        if (AppStorage.getInstance().getToken() == null) {

            logout()
            return
        }

        // Null or whitespace-only input counts as empty and shows an error on the row. Example: "
        // AB12  " is sent as "AB12".
        val voucherCode = voucherCodeEdit?.getValue()?.toString()
        val trimmedCode = voucherCode?.trim()

        if (trimmedCode == null || trimmedCode.isEmpty()) {

            voucherCodeEdit?.setError(getString(R.string.voucher_code_empty_error))
            return
        }

        redeemVoucher(trimmedCode)
    }


    /**
     * Any earlier redemption is cancelled before sending, and the result comes back through
     * onTaskFinished.
     */
    fun redeemVoucher(voucherCode: String) {

        cancelVoucherRequest()
        val request = VoucherRequest(
            appContext!!,
            product.getId()!!,
            voucherCode
        )
        voucherFuture = executeRequest(request, false)
    }
    
    /**
     * Clicks from other views fall through and do nothing.
     */
    override fun onClick(v: View?) {

        when (v?.id) {

            R.id.goAheadButton -> {

                // Defaults to 1 when there is no quantity row, as with coupons.
                var addQuantity = 1

                if (quantityChanger != null && quantityChanger!!.value != null) {

                    addQuantity = quantityChanger!!.value.toString().toInt()
                }

                listener?.onProductAdded(product, addQuantity)
            }
            R.id.payButton -> {

                // The click is logged before validation, even if validation then fails or logs the
                // user out.
                logEvent("paga_biglietto")
                validatePurchaseForm()
            }
            R.id.redeemButton -> {

                logEvent("riscatta_biglietto")
                validateVoucher()
            }

            else -> {}
        }
    }
}
