/*
 * Shows a screen for an account that is not yet confirmed, with one button that asks the server to
 * resend the confirmation email to the address given to newInstance. A click cancels any earlier
 * request and launches an EmailRequest through the base fragment. The base then reports tasks
 * tagged "3389" back through onTaskStarted and onTaskFinished, which show the spinner, log the
 * event and pass the reply to handleResponse. Success messages go to the host activity through
 * ConfirmationListener, which onAttach requires and onDetach clears.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

class AccountNotConfirmedFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * The address is stored under "key_email", and onCreate throws when that key is absent, so
         * the fragment must be created through this factory.
         */
        fun newInstance(email : String):Fragment {
            val args = Bundle()
            args.putString("key_email", email)
            return AccountNotConfirmedFragment().withArguments(args)
        }
    }

    override fun onTaskStarted(taskTag : String) {
        super.onTaskStarted(taskTag)
        // Only the "3389" task gets the log event and the spinner; other tags are left to the base
        // class.
        if(taskTag == "3389")
        {
            logEvent("resend_email")
            showLoading()
        }
    }

    override fun onTaskFinished(taskTag : String , response : Response?, failureCount : Int) {
        super.onTaskFinished(taskTag, response, failureCount)
        if(taskTag == "3389") handleResponse(taskTag,response)
    }

    override fun onRetryTask(taskTag: String, failureCount: Int) {
    }

    /**
     * Whatever the response, hideLoading runs in finally, so the spinner set in onTaskStarted is
     * always cleared, including on early return or a failed cast.
     */
    private fun handleResponse(taskTag: String , response : Response?) {
        try {
            if(response != null) {
                if (response.isSuccess) {
                    val email = response as DataMessageResponse
                    // Here the local email is the response, while this.email is the fragment's
                    // address, used in the fallback text when the server sends no message.
                    var message = email.getMessageText() ?: getString(R.string.we_sent_you_confirmation_email, this.email)
                    // When the fragment is not added and started, the message is dropped, but
                    // hideLoading still runs in finally.
                    if(isAddedAndStarted) listener?.showMessage(message)
                    return
                }
                else if(response.hasErrorMessage())
                {
                    if(isAddedAndStarted) UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    return
                }
            }
            // Reached for a null response, or for a failure that carries no error message.
            showConnectionError(false)
        }
        finally {
            hideLoading()
        }
    }

    private  var pendingRequest : Future<*>? = null

    private fun cancelPendingRequest() = cancelFuture(pendingRequest)

    /**
     * handle the send email click event
     */
    private fun resendEmail() {
        cancelPendingRequest()
        // Cancelling first means a second click replaces the earlier request instead of running
        // beside it, and pendingRequest keeps the new Future for the next cancel.
        pendingRequest = launchTask(EmailRequest(email,appContext!!),false)
    }

    /**
     * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var email : String

    private var listener : ConfirmationListener? = null

    override fun getScreenName(): String
        = "account non confermato"
    override fun getRootLayout(): CoordinatorLayout
        = requireView().findViewById(R.id.coordinator)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement ConfirmationListener makes attaching fail at once.
        if(context is ConfirmationListener) this.listener = context
        else throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(arguments!=null && arguments!!.containsKey("key_email"))
        {
            email = arguments!!.getString("key_email")!!
        }
        else throw RuntimeException("Missing parameter!")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_account_not_confirmed, container, false)
        view.findViewById<AppCompatButton>(R.id.btnSendEmail).setOnClickListener(this)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun cancelPendingWork() {

    }

    override fun shouldCheckAppStatus(): Boolean? = false

    override fun onResume() {
        super.onResume()
        UiHelper.setActivityTitleRes(lifecycleActivity,R.string.title_account_not_confirmed)
    }

    override fun onClick(v: View?) {
        when(v?.id)
        {
            R.id.btnSendEmail->this.resendEmail()
        }
    }

    interface ConfirmationListener {
        fun showMessage(message : String)
    }
}
