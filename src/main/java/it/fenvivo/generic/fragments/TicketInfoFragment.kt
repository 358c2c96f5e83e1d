/*
 * Shows the details of either a sellable ticket product or a purchased ticket, and lets the user
 * request an invoice or start a transfer for a purchase. The factory methods store the object as
 * JSON in the arguments, onCreate parses it back into product and, in purchase mode, purchase, and
 * onCreateView builds the detail rows from that copy. Every onResume fetches fresh purchase
 * details, and clicks can launch an invoice request; both results come back through
 * onTaskFinished, routed by tag. The host context is the listener, set in onAttach and cleared in
 * onDetach.
 */
package it.fenvivo.generic.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.GetPurchaseResponse
import it.fenvivo.generic.rest.response.smarticket.InvoiceResponse
import it.fenvivo.generic.views.LinearLayoutWithSeparator
import it.fenvivo.generic.views.TicketDetailItemView
import java.util.concurrent.Future
import unnamed.AppHelper
import unnamed.DateUtils
import unnamed.GetPurchaseRequest
import unnamed.Invoice
import unnamed.InvoiceRequest2
import unnamed.Purchase
import unnamed.Ticket
import unnamed.UiHelper
import unnamed.fromJson
import unnamed.toJson

internal class TicketInfoFragment : BaseFragment(), View.OnClickListener {
    /**
     * Always set in onCreate, either from the product argument or from the purchase's own product,
     * so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var product: Ticket
    /**
     * Non-null only in purchase mode; its presence decides whether the invoice and transfer
     * buttons and the purchase rows are shown and whether onResume fetches details.
     */
    private var purchase: Purchase? = null

    /**
     * Implemented by the host context, as enforced in onAttach.
     */
    interface TicketInfoListener {
        fun onPurchaseSelected(purchase: Purchase)
        fun onInvoiceLoaded(invoice: Invoice)
    }

    private var listener: TicketInfoListener? = null
    /**
     * Futures of the latest requests, kept so that launching a new request or calling a cancel
     * method can stop the previous one.
     */
    private var ticketTask: Future<*>? = null
    private var invoiceTask: Future<*>? = null

    override fun onTaskFinished(taskTag: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(taskTag, response, requestCode)
        // Tags of the purchase details and invoice requests
        when (taskTag) {
            "6THSkaV" -> {
                // The first tag goes to the purchase handler and the second to the invoice
                // handler; any other tag is ignored here after the base class sees it.
                handlePurchaseResponse(taskTag, response)
            }
            "L74HO" -> {
                handleInvoiceResponse(taskTag, response)
            }
        }
    }

    override fun shouldCheckAppStatus(): Boolean
        = false

    override fun getScreenName(): String
        = "info ticket"

    /**
     * Only the purchase details request is retried; an invoice failure is not retried from here.
     */
    override fun onRetryTask(taskTag: String, requestCode: Int) {
        when (taskTag) {
            "6THSkaV" -> {
                requestTicketDetails(purchase!!.id!!)
            }
        }
    }

    override fun cancelPendingWork() {}
    /**
     * Looks the layout up in the inflated view, so it only works once onCreateView has returned.
     */
    override fun getRootLayout(): CoordinatorLayout {
        return requireView().findViewById(R.id.coordinator)
    }

    fun cancelTicketTask() {
        cancelFuture(ticketTask)
    }

    fun cancelInvoiceTask() {
        cancelFuture(invoiceTask)
    }

    fun requestTicketDetails(id: String?) {
        // Cancelling first keeps at most one details request in flight, because onResume calls
        // this on every resume; a null id makes the !! throw.
        cancelTicketTask()
        ticketTask = launchRequest(GetPurchaseRequest(id!!, appContext!!), true)
    }

    fun requestInvoice(invoiceId: String?) {
        cancelInvoiceTask()
        invoiceTask = launchRequest(InvoiceRequest2(invoiceId!!, appContext!!), false)
    }

    /**
     * On success the invoice data goes to the listener; on failure an unauthorized response is
     * ignored, otherwise the server message, then the error message, then a generic connection
     * error is shown, in that order of priority.
     */
    fun handleInvoiceResponse(taskTag: String, response: Response?) {
        try {
            if (response != null) {
                if (response.isSuccess) {
                    val invoiceResponse = response as InvoiceResponse
                    listener?.onInvoiceLoaded(invoiceResponse.data!!)
                } else {
                    if (response.isUnauthorized) {
                        // Returning inside try still runs the finally block, so the loading
                        // indicator is hidden on every path.
                        return
                    }
                    if (response.hasMessage) {
                        // The response may arrive after the fragment was detached, and
                        // requireContext would then throw, so the dialog is skipped.
                        if (isAdded) {
                            UiHelper.showCancelableMessageDialog(requireContext(), response.message!!, false)
                        }
                        return
                    }
                    if (response.hasErrorMessage) {
                        if (isAdded) {
                            UiHelper.showCancelableMessageDialog(requireContext(), response.errorMessage!!, false)
                        }
                        return
                    }
                    showConnectionError(false, taskTag)
                }
            } else {
                showConnectionError(false, taskTag)
            }
        } finally {
            hideLoading()
        }
    }

    /**
     * Refreshes the bus number and seal image from the fetched purchase; the result stays in a
     * local and does not replace the purchase field, so the detail rows and clicks keep using the
     * argument copy.
     */
    fun handlePurchaseResponse(taskTag: String, response: Response?) {
        if (response != null) {
            if (response.isSuccess) {
                val purchaseResponse = response as GetPurchaseResponse
                val purchase = purchaseResponse.data
                val validations = purchase?.validations
                if (!validations.isNullOrEmpty()) {
                    // The most recent validation is taken as the last element; with validations on
                    // buses A then B the label shows B.
                    val lastValidation = validations.last()
                    // requireView throws if the view was already destroyed when the response
                    // arrives.
                    val lblBusNumber = requireView().findViewById<AppCompatTextView>(R.id.lblBusNumber)
                    lblBusNumber.text = lastValidation.bus?.getId()
                }
                if (purchase != null) {
                    val imageUrl = purchase.imageUrl
                    if (!imageUrl.isNullOrEmpty()) {
                        val imgSigillo = requireView().findViewById<AppCompatImageView>(R.id.imgSigillo)
                        imgSigillo.visibility = View.VISIBLE
                        // The same checkmark drawable is shown while the image loads and if
                        // loading fails.
                        Picasso.with(context)
                                .load(imageUrl)
                                .placeholder(R.drawable.ph_checkmark_shape)
                                .error(R.drawable.ph_checkmark_shape)
                                .into(requireView().findViewById<ImageView>(R.id.imgSigillo))
                    }
                }
            } else if (response.isUnauthorized) {
                logout()
            } else if (response.hasErrorMessage) {
            } else {
                // Connection errors here pass true, whereas the invoice handler passes false.
                showConnectionError(true, taskTag)
            }
        } else {
            showConnectionError(true, taskTag)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails at attach time rather than at the
        // first callback.
        if (context is TicketInfoListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        // If both keys were present the product argument would win, but each factory sets only
        // one.
        if (arguments != null && arguments.containsKey(KEY_PRODUCT)) {
            val productJson = requireArguments().getString(KEY_PRODUCT)!!
            product = fromJson(productJson, Ticket::class.java)
        } else if (arguments != null && arguments.containsKey(KEY_PURCHASE)) {
            val purchaseJson = requireArguments().getString(KEY_PURCHASE)!!
            purchase = fromJson(purchaseJson, Purchase::class.java)
            // In purchase mode the product comes from inside the purchase and must not be null.
            product = purchase!!.product!!
        } else {
            throw RuntimeException("Missing parameter!!")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_ticket_info_layout, container, false)
        // The invoice button and its separator exist only for purchases; in product mode both are
        // hidden.
        if (purchase != null) {
            val requestInvoice: AppCompatButton = view.findViewById(R.id.btnRequestInvoice)
            requestInvoice.visibility = View.VISIBLE
            val invoiceSeparator = view.findViewById<View>(R.id.invoiceSeparator)
            invoiceSeparator.visibility = View.VISIBLE
        } else {
            val requestInvoice: AppCompatButton = view.findViewById(R.id.btnRequestInvoice)
            requestInvoice.visibility = View.GONE
            val invoiceSeparator = view.findViewById<View>(R.id.invoiceSeparator)
            invoiceSeparator.visibility = View.GONE
        }
        val productTitle: AppCompatTextView = view.findViewById(R.id.lblProductTitle)
        productTitle.text = product.getName()
        val lblProductTitle = view.findViewById<AppCompatTextView>(R.id.lblProductTitle)
        // Selecting the label is what lets a TextView with marquee ellipsizing scroll its text.
        lblProductTitle.isSelected = true
        // Sets the bus number from the argument copy; the later purchase response overwrites it
        // with fresh data.
        if (purchase != null) {
            val validations = purchase!!.validations
            if (!validations.isNullOrEmpty()) {
                val lastValidation = validations.last()
                val lblBusNumber = view.findViewById<AppCompatTextView>(R.id.lblBusNumber)
                lblBusNumber.text = lastValidation.bus?.getId()
            }
        }
        val productDescription = product.getDescription()
        if (!productDescription.isNullOrEmpty()) {
            // Rows are appended in this order: description, holder, number, purchase date,
            // validation rows, then agency and notes, which are always last.
            val item = TicketDetailItemView(attachedContext!!)
            item.setTitle(getString(R.string.ticket_description))
            item.setValue(productDescription)
            val ticketDetailContainer = view.findViewById<LinearLayoutWithSeparator>(R.id.ticketDetailContainer)
            ticketDetailContainer.addView(item)
        }
        if (purchase != null) {
            val surname = purchase!!.surname
            val name = purchase!!.name
            // The holder row needs both parts and shows them as "name surname".
            if (!name.isNullOrEmpty() && !surname.isNullOrEmpty()) {
                val holder = TicketDetailItemView(attachedContext!!)
                holder.setTitle(getString(R.string.ticket_holder))
                holder.setValue("$name $surname")
                val ticketDetailContainer = view.findViewById<LinearLayoutWithSeparator>(R.id.ticketDetailContainer)
                ticketDetailContainer.addView(holder)
            }
            val code = purchase!!.ticketNumber
            if (!code.isNullOrEmpty()) {
                val item = TicketDetailItemView(attachedContext!!)
                item.setTitle(getString(R.string.ticket_number))
                item.setValue(code)
                val ticketDetailContainer = view.findViewById<LinearLayoutWithSeparator>(R.id.ticketDetailContainer)
                ticketDetailContainer.addView(item)
            }
            val purchaseDate = purchase!!.createdDate
            if (purchaseDate != null) {
                val item = TicketDetailItemView(attachedContext!!)
                item.setTitle(getString(R.string.purchase_date))
                // A null result from the formatter becomes an empty value rather than a missing
                // row.
                item.setValue(DateUtils.formatDate(purchaseDate, "dd/MM/yyyy HH:mm") ?: "")
                val ticketDetailContainer = view.findViewById<LinearLayoutWithSeparator>(R.id.ticketDetailContainer)
                ticketDetailContainer.addView(item)
            }
            // Validation date, expiration and bus rows appear only when validated is true; a null
            // flag makes the !! throw.
            if (purchase!!.validated!!) {
                val validationDate = purchase!!.validatedAt
                if (validationDate != null) {
                    val item = TicketDetailItemView(attachedContext!!)
                    item.setTitle(getString(R.string.validation_date))
                    item.setValue(DateUtils.formatDate(validationDate, "dd/MM/yyyy HH:mm") ?: "")
                    val ticketDetailContainer = view.findViewById<LinearLayoutWithSeparator>(R.id.ticketDetailContainer)
                    ticketDetailContainer.addView(item)
                }
                val expirationInfo = purchase!!.expirationInfo
                if (expirationInfo != null) {
                    val item = TicketDetailItemView(attachedContext!!)
                    // The expiration row takes its title from the data itself, not from a string
                    // resource.
                    item.setTitle(expirationInfo.key!!)
                    item.setValue(expirationInfo.value!!)
                    val ticketDetailContainer = view.findViewById<LinearLayoutWithSeparator>(R.id.ticketDetailContainer)
                    ticketDetailContainer.addView(item)
                }
                val validations = purchase!!.validations
                if (validations != null && !validations.isEmpty()) {
                    // Collects every validation's bus id, skipping null and empty ones; ids "12",
                    // null, "7" give "12, 7".
                    val strings = ArrayList<String?>()
                    for (trainValidation in validations) {
                        val busName = trainValidation.bus?.getId()
                        if (!busName.isNullOrEmpty()) {
                            strings.add(busName)
                        }
                    }
                    if (!strings.isEmpty()) {
                        val item = TicketDetailItemView(attachedContext!!)
                        item.setTitle(getString(R.string.validated_on_buses))
                        item.setValue(strings.joinToString(", "))
                        val ticketDetailContainer = view.findViewById<LinearLayoutWithSeparator>(R.id.ticketDetailContainer)
                        ticketDetailContainer.addView(item)
                    }
                }
            }
            // Only an explicit true shows the transfer button; null or false hides it, and in
            // product mode the layout's own visibility is kept.
            if (purchase!!.transferable == true) {
                val transferPurchase: AppCompatButton = view.findViewById(R.id.btnTransferirTicket)
                transferPurchase.visibility = View.VISIBLE
            } else {
                val transferPurchase: AppCompatButton = view.findViewById(R.id.btnTransferirTicket)
                transferPurchase.visibility = View.GONE
            }
        }
        val agency = TicketDetailItemView(attachedContext!!)
        agency.setTitle(getString(R.string.ticket_sold_by))
        // Each agency field is formatted into the string resource; if the agency is null every
        // argument is null, which Java formatting renders as the text "null".
        agency.setValue(getString(R.string.agency_info,
                product.getAgency()?.name, product.getAgency()?.owner,
                product.getAgency()?.contactAddress, product.getAgency()?.vatNumber,
                product.getAgency()?.contactPhone, product.getAgency()?.contactEmail))
        var ticketDetailContainer = view.findViewById<LinearLayoutWithSeparator>(R.id.ticketDetailContainer)
        ticketDetailContainer.addView(agency)
        // The configured terms URL wins over the product's own one
        val termsUrl = AppHelper.getTermsUrl() ?: product.getTripConditionsUrl()
        val tripConditions = TicketDetailItemView(attachedContext!!)
        tripConditions.setTitle(getString(R.string.ticket_notes_title))
        // The flags overload of Html.fromHtml exists only from API 24, so older devices use the
        // single-argument form.
        tripConditions.setValue(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Html.fromHtml(getString(R.string.ticket_notes, termsUrl)) else Html.fromHtml(getString(R.string.ticket_notes, termsUrl), Html.FROM_HTML_MODE_LEGACY))
        // Without LinkMovementMethod the links in the notes text would be displayed but not
        // clickable.
        tripConditions.setValueMovementMethod(LinkMovementMethod.getInstance())
        ticketDetailContainer = view.findViewById(R.id.ticketDetailContainer)
        ticketDetailContainer.addView(tripConditions)
        val requestInvoice = view.findViewById<AppCompatButton>(R.id.btnRequestInvoice)
        // Both buttons share this fragment as listener, and onClick dispatches on the view id.
        requestInvoice.setOnClickListener(this)
        val transferPurchase = view.findViewById<AppCompatButton>(R.id.btnTransferirTicket)
        transferPurchase.setOnClickListener(this)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener means late responses and clicks after detach, which use safe
        // calls, reach no host.
        listener = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnRequestInvoice -> {
                // Requires a purchase with an invoice id; both !! throw otherwise.
                requestInvoice(purchase!!.invoiceId!!)
            }
            R.id.btnTransferirTicket -> {
                // Passes the argument copy of the purchase, not the freshly fetched one.
                listener?.onPurchaseSelected(purchase!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.title_ticket_details)
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.title_ticket_details)
        // Product mode has no purchase id, so nothing is fetched; purchase mode refetches on every
        // resume.
        if (purchase != null) {
            requestTicketDetails(purchase!!.id!!)
        }
    }

    companion object {
        private const val KEY_PURCHASE = "key_purchase"
        private const val KEY_PRODUCT = "key_product"
        /**
         * The object is stored as JSON in the arguments so the fragment can rebuild it in
         * onCreate, including after the system recreates it.
         */
        fun newInstanceForProduct(product: Ticket): Fragment {
            val args = Bundle()
            args.putString(KEY_PRODUCT, toJson(product))
            return TicketInfoFragment().withArguments(args)
        }

        fun newInstanceForPurchase(purchase: Purchase): Fragment {
            val args = Bundle()
            args.putString(KEY_PURCHASE, toJson(purchase))
            return TicketInfoFragment().withArguments(args)
        }
    }
}
