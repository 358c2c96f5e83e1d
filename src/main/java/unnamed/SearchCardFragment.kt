/*
 * Shows a bottom sheet summarising a purchase, passed in as JSON, together with the saved payment
 * card for its merchant. Each onResume cancels any unfinished load and submits a payment-tokens
 * request to the shared executor. The result handler shows the card only when exactly one token
 * with number and expiry comes back, and keeps it in selectedToken. Confirming the
 * add-payment-method dialog submits a save task for that token, whose result either hides the card
 * actions or shows the card again. Both background requests are Futures held in fields, so a new
 * start can interrupt an unfinished one, and the action button hands control back to the host
 * through PaymentResumeListener.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.ContentLoadingProgressBar

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar

import it.fenvivo.generic.fragments.base.BaseBottomSheetDialogFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.paygtw.PaymentTokensResponse
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse
import it.fenvivo.generic.views.CardInfoItemView
import it.fenvivo.generic.views.TicketDetailItemView

import java.util.concurrent.Future

class SearchCardFragment : BaseBottomSheetDialogFragment(), View.OnClickListener {
    companion object {
        private const val KEY_CREATE_PURCHASE_RESPONSE = "key_create_purchase_response"

        /**
         * The purchase response is stored as a JSON string in the arguments and decoded again in
         * onCreate.
         */
        fun newInstance(createPurchaseResponse: CreatePurchaseResponse): BottomSheetDialogFragment {
            val bundle = Bundle()
            bundle.putString(KEY_CREATE_PURCHASE_RESPONSE, toJson(createPurchaseResponse))
            val fragment = SearchCardFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Decoded from the arguments in onCreate and read by onCreateView and startLoad, so both rely
     * on onCreate having run.
     */
    private lateinit var createPurchaseResponse: CreatePurchaseResponse
    /**
     * Used as the dialog context by onClick, showPaymentTokens and showCardResult.
     */
    private var hostContext: Context? = null

    // Listener della host activity

    private var listener: PaymentResumeListener? = null
    /**
     * Set only when the loaded token list has exactly one entry with both card number and expiry.
     * startSave submits nothing while it is null, and the failure branches of showCardResult read
     * it.
     */
    private var selectedToken: PaymentToken? = null


    interface PaymentResumeListener {
        fun onResumeRequested()
    }

    // Task
    private var loadTask: Future<*>? = null
    /**
     * Both futures stay null if the executor is unavailable, because submit is reached through a
     * safe call.
     */
    private var saveTask: Future<*>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails fast when the arguments are absent or lack the key; on null arguments the safe
        // call yields null, which is not true.
        if (arguments?.containsKey(KEY_CREATE_PURCHASE_RESPONSE) != true) {
            throw RuntimeException("Parametri mancanti!!")
        }
        val responseString = requireArguments().getString(KEY_CREATE_PURCHASE_RESPONSE)!!
        createPurchaseResponse = fromJson(responseString, CreatePurchaseResponse::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.search_payment_method, container, false)
        // Prezzo
        val ticketNumberView = v.findViewById<TicketDetailItemView>(R.id.ticketNumber)
        // The product items value is shown through toString, so a value of 2 appears as "2"; the
        // price goes through the x_euros_double string resource with the total amount.
        ticketNumberView?.setValue(createPurchaseResponse.getProductItems()!!.toString())
        val ticketPriceView = v.findViewById<TicketDetailItemView>(R.id.ticketPrice)
        ticketPriceView?.setValue(
            getString(R.string.x_euros_double, createPurchaseResponse.getTotalAmount()!!)
        )
        // Carta
        v.findViewById<CardInfoItemView>(R.id.cardInfoItem)?.setOnRetryClickListener(this)
        v.findViewById<CardInfoItemView>(R.id.cardInfoItem)?.setOnDeleteCardClickListener(this)
        v.findViewById<AppCompatButton>(R.id.actionButton)?.setOnClickListener(this)
        return v
    }

    /**
     * Reloads the tokens every time the sheet resumes, not only on first display.
     */
    override fun onResume() {
        super.onResume()
        startLoad()
    }

    /**
     * Stores the context for dialogs and requires the host to implement PaymentResumeListener,
     * throwing otherwise.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostContext = context
        if (context is PaymentResumeListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnPaymentResumeFragmentInteractionListener")
        }
    }

    /**
     * Looked up on each call, so it is valid only after onCreateView has returned the view.
     */
    override fun getCoordinatorLayout(): CoordinatorLayout {
        return requireView().findViewById(R.id.coordinator)
    }

    /**
     * Returns null; loading is shown instead through the card view's own showLoading.
     */
    override fun getProgressBar(): ContentLoadingProgressBar? {
        return null
    }

    override fun clearContent() {
        // no op
    }

    /**
     * Both background tags show the same loading state inside the card view; other tags are
     * ignored and the superclass is not called.
     */
    override fun onTaskStarted(taskTag: String) {
        if ("S2xK9kp7" == taskTag) {
            requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showLoading()
        } else if ("F9l" == taskTag) {
            requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showLoading()
        }

    }

    /**
     * Dispatches by tag: one tag goes to showPaymentTokens, and the other, also passed by
     * startSave's no-connection path, goes to showCardResult.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, requestedVersion: Int) {
        if ("S2xK9kp7" == taskTag) {
            showPaymentTokens(taskTag, response)
        } else if ("F9l" == taskTag) {
            showCardResult(taskTag, response)
        }
    }

    override fun retryTask(taskTag: String, version: Int) {
        // no op
    }

    /**
     * Dispatches by view id: the action button resumes the host, the add-payment-method link asks
     * for confirmation before startSave, and the retry button reloads the tokens; any other id is
     * ignored.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id != null && id == R.id.actionButton) {
            listener?.onResumeRequested()
        } else if (id != null && id == R.id.lnkAddPaymentMethod) {
            // The confirmation dialog is shown only while attached, since it is built on
            // hostContext.
            if (isAdded) {
                UiHelper.showTwoButtonResDialog(
                    hostContext!!,
                    R.string.app_name,
                    R.string.sure_to_add_credit_card,
                    false,
                    { _, _ -> startSave() },
                    null
                )
            }
        } else if (id != null && id == R.id.btnRetryLoading) {
            startLoad()
        }
    }

    override fun isDismissible(): Boolean {
        return false
    }

    /**
     * Cancels any unfinished load first; with no connectivity only a short snackbar is shown, and
     * loadTask keeps its previous value.
     */
    private fun startLoad() {
        cancelLoadTask()

        if (ConnectivityChecker.isConnected(appContext!!)) {
            loadTask =
                ThreadPoolHolder.getExecutor()?.submit(
                    PaymentTokensRequest(
                        appContext!!,
                        createPurchaseResponse.getMerchantId()
                    )
                )
        } else {
            Snackbar.make(requireView().findViewById(R.id.coordinator), R.string.no_connection_error, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun cancelLoadTask() {
        // A finished or never-started task needs nothing; otherwise cancel(true) allows the
        // running thread to be interrupted.
        if (loadTask == null || loadTask!!.isDone) {
            return
        }
        // Interrompe il task
        loadTask?.cancel(true)
    }

    /**
     * Examples: one token with number and expiry shows that card; zero tokens, a null list, two
     * tokens, or one token missing either field all hide the actions and leave selectedToken
     * unchanged. A server error shows a dialog when attached plus the retry state; a failure
     * without a message or a null response shows the retry state and a connection error.
     */
    private fun showPaymentTokens(taskTag: String, response: Response?) {
        if (response != null) {
            if (response.isSuccess()) {
                //Success
                val paymentTokensResponse = response as PaymentTokensResponse
                if (paymentTokensResponse.tokens != null && paymentTokensResponse.tokens!!.isNotEmpty()) {
                    val selectedToken = paymentTokensResponse.tokens!!.getOrNull(0)

                    if (selectedToken != null && paymentTokensResponse.tokens!!.size <= 1) {
                        if (selectedToken.cardNumber != null && selectedToken.expiryDate != null) {
                            this.selectedToken = selectedToken
                            requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showCard(selectedToken.cardNumber!!, selectedToken.expiryDate!!)
                        } else {
                            requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).hideActions()
                        }
                    } else {
                        requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).hideActions()
                    }
                } else {
                    requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).hideActions()
                }
            } else if (response.hasErrorMessage()) {
                //Logic error
                if (isAdded) {
                    UiHelper.showMessageDialog(hostContext!!, response.getErrorMessage()!!)
                }
                requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showRetryState()
            } else {
                requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showRetryState()
                onConnectionError(false)
            }
        } else {
            requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showRetryState()
            onConnectionError(false)
        }
    }

    /**
     * Applies the same rule as cancelLoadTask to the save future.
     */
    private fun cancelSaveTask() {
        if (saveTask == null || saveTask!!.isDone) {
            return
        }
        // Interrompe il task
        saveTask?.cancel(true)
    }

    /**
     * Needs a selected token, and without one nothing is submitted; with no connectivity the
     * no-connection handling for the save tag runs instead.
     */
    private fun startSave() {
        cancelSaveTask()
        if (ConnectivityChecker.isConnected(appContext!!)) {
            val token = selectedToken
            if (token != null) {
                saveTask = ThreadPoolHolder.getExecutor()?.submit(
                    SaveCardTask(
                        token,
                        appContext!!
                    )
                )
            }
        } else {
            onNoConnection("F9l", false)
        }
    }


    /**
     * On success the card actions are hidden. On any failure the selected card is shown again,
     * which needs selectedToken to be set, as it is whenever startSave submitted a task.
     */
    private fun showCardResult(taskTag: String, response: Response?) {
        if (response != null) {
            if (response.isSuccess()) {
                //Success
                requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).hideActions()
            } else if (response.hasErrorMessage()) {
                //Logic error
                if (isAdded) {
                    UiHelper.showMessageDialog(hostContext!!, response.getErrorMessage()!!)
                }
                requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showCard(selectedToken!!.cardNumber!!, selectedToken!!.expiryDate!!)
            } else {
                requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showCard(selectedToken!!.cardNumber!!, selectedToken!!.expiryDate!!)
                onConnectionError(false)
            }
        } else {
            requireView().findViewById<CardInfoItemView>(R.id.cardInfoItem).showCard(selectedToken!!.cardNumber!!, selectedToken!!.expiryDate!!)
            onConnectionError(false)
        }
    }
}
