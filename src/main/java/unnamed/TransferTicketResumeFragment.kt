/*
 * Shows the recipient email for a ticket transfer with submit and cancel buttons, sends the
 * purchase by email, and reports the result to the host. newInstance stores the email and the
 * purchase as JSON in the arguments, and onCreate reads both back. Submit launches
 * SendPurchaseEmailRequest. Task callbacks tagged "0zlKMtw4" show the loading indicator and pass
 * the result to handleTransferResponse. The host must implement TransferTicketInteractionListener,
 * which receives cancel requests and success messages.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

class TransferTicketResumeFragment : BaseFragment() , View.OnClickListener {
    private lateinit var purchase: Ticket2
    private lateinit var email: String
    private var listener: TransferTicketInteractionListener? = null

    private var transferTask: Future<*>? = null

    override fun getScreenName(): String?
        = "transfer_ticket_resume"

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    override fun onTaskFinished(taskTag: String, response: Response?, resultCode: Int) {
        // Only the ticket transfer task is handled here
        if ("0zlKMtw4" == taskTag) {
            handleTransferResponse(taskTag, response)
        }
    }

    override fun onRetryTask(taskTag: String, attempt: Int) {

    }

    override fun onTaskStarted(taskTag: String) {
        if ("0zlKMtw4" == taskTag) {
            showLoading()
        }
    }

    override fun cancelPendingWork() {
    }

    fun cancelTask() {
        cancelFuture(transferTask)
    }

    override fun getRootLayout(): CoordinatorLayout?
        = view?.findViewById<View>(R.id.coordinator) as CoordinatorLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Both arguments are required, so a fragment created without newInstance fails here
        // instead of later at a !! check.
        if (!hasArguments(PARAM_EMAIL, PARAM_PURCHASE)) {
            throw RuntimeException("Missing parameters!!")
        }

        email = requireArguments().getString(PARAM_EMAIL)!!

        val purchaseJson: String = requireArguments().getString(PARAM_PURCHASE)!!
        purchase = fromJson(purchaseJson, Ticket2::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_transfer_ticket_resume, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val emailView = this.view?.findViewById<View>(R.id.email) as AppCompatTextView
        emailView.setText(email)

        val submit = this.view?.findViewById<View>(R.id.submit) as AppCompatButton
        submit.setOnClickListener(this)

        val cancel = this.view?.findViewById<View>(R.id.cancel) as AppCompatButton
        cancel.setOnClickListener(this)
    }


    fun submitTransfer() {
        // The previous future goes to cancelFuture before it is replaced, so repeated taps leave
        // only the latest request in transferTask.
        cancelTask()
        transferTask = launchTask(SendPurchaseEmailRequest(getAppContext()!!, purchase.id, email), false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context itself becomes the listener. Attaching to any other context throws.
        if (context is TransferTicketInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                context
                    .toString() + " must implement OnTransferTicketResumeFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        // Cleared so that a response arriving after detach calls no host method, and the safe
        // calls on listener then do nothing.
        listener = null
        super.onDetach()
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches neither button, so the click is ignored.
        val viewId: Int? = if (v == null) null else v.getId()
        if (null != viewId && viewId == R.id.submit) {
            submitTransfer()
        } else if (null != viewId && viewId == R.id.cancel) {
            listener?.onCancelRequested()
        }
    }

    fun handleTransferResponse(taskTag: String, response: Response?) {
        try {
            // A null response is shown as a connection error. The finally block still hides the
            // loading shown in onTaskStarted.
            if (null == response) {
                showConnectionError(false)
                return
            }

            if (response.isSuccess()) {
                val ticketCache = TicketCache.instance
                // On success, fresh entries are dropped from the shared ticket cache before the
                // host receives the success text.
                ticketCache.removeFresh()
                if (null != listener) {
                    val msg: String = getString(R.string.ticket_transfer_successful)
                    listener?.onTransferSuccess(msg)
                }
            } else if (response.isUnauthorized()) {
                logout()
            } else if (!response.hasErrorMessage()) {
                showConnectionError(false)
            } else if (isAdded()) {
                UiHelper.showMessageDialog(getAttachedContext()!!, response.getErrorMessage()!!)
            }
        } finally {
            hideLoading()
        }
    }

    interface TransferTicketInteractionListener {
        fun onCancelRequested()
        fun onTransferSuccess(message: String)
    }

    companion object {
        private const val PARAM_EMAIL = "param.email"
        private const val PARAM_PURCHASE = "param.purchase"
        /**
         * For example, newInstance(email, ticket) puts the email under param.email and
         * toJson(ticket) under param.purchase, which are the keys onCreate checks and reads.
         */
        fun newInstance(email: String, purchase: Ticket2): Fragment {
            val fragment: BaseFragment = TransferTicketResumeFragment()
            val args = Bundle()
            args.putString(PARAM_EMAIL, email)
            val purchaseJson: String = toJson(purchase)
            args.putString(PARAM_PURCHASE, purchaseJson)
            return fragment.withArguments(args)
        }
    }
}
