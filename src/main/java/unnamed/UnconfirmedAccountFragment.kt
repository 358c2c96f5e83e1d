/*
 * Shows the stored email of an account that is not yet confirmed and lets the user resend the
 * confirmation mail or leave the screen. Resending launches an EmailUpdateRequest; task callbacks
 * for the "zEGO9t" tag show the loader on start and route the result through handleResponse.
 * Results and close clicks go to the host activity, which must implement
 * UnconfirmedAccountListener or onAttach throws.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

class UnconfirmedAccountFragment: BaseFragment(), View.OnClickListener {
    companion object {
        val tagName = UnconfirmedAccountFragment::class.java.simpleName

        fun newInstance(): Fragment = UnconfirmedAccountFragment().withArguments(Bundle())
    }

    /**
     * Future of the last resend, kept so a new resend cancels the previous one first.
     */
    private var pendingRequest: Future<*>? = null

    var listener: UnconfirmedAccountListener? = null

    override fun getScreenName(): String {
        return "vecchio account non confermato"
    }

    override fun getRootLayout(): CoordinatorLayout? {
        // The !! throws if the view is not created yet or has no coordinator.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        // Other tags get only the base class handling.
        when(taskTag) {
            "zEGO9t" -> showLoading()
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, code: Int) {
        super.onTaskFinished(taskTag, response, code)

        when(taskTag) {
            "zEGO9t" -> handleResponse(taskTag, response)
        }
    }

    override fun onRetryTask(taskTag: String, code: Int) {
        // do nothing
    }

    override fun cancelPendingWork() {
        // do nothing
    }

    private fun cancelRequest() {
        cancelFuture(pendingRequest)
    }

    private fun handleResponse(taskTag: String, response: Response?) {
        // hideLoading runs in finally, so the loader is hidden even when the cast or a !! below
        // throws.
        try {
            // Checked in order: success sends the message text to the listener, unauthorized logs
            // out, a server error message shows a dialog, and null or any other response shows a
            // connection error.
            when {
                response == null -> showConnectionError(false)
                response.isSuccess -> {
                    // Assumes a successful response is a DataMessageResponse with text; otherwise
                    // this throws.
                    val text = (response as DataMessageResponse).getMessageText()!!
                    listener?.onMessage(text)
                }
                response.isUnauthorized -> logout()
                response.hasErrorMessage() -> {
                    // Skips the dialog when the fragment is not added and started.
                    if(isAddedAndStarted) {
                        UiHelper.showMessageDialog(attachedContext!!, response.getErrorMessage()!!)
                    }
                }
                else -> showConnectionError(false)
            }
        } finally {
            hideLoading()
        }
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.resendMailButton -> {
                resendConfirmation()
            }
            // Both the continue button and the new-mail text close the screen.
            R.id.continueButton, R.id.newMailText -> {
                listener?.onClose()
            }
        }
    }

    private fun resendConfirmation() {
        cancelRequest()

        // Sends an empty email when no user is stored; appContext!! throws if the fragment is
        // detached.
        pendingRequest = launchTask(
            EmailUpdateRequest(
                AppStorage.getInstance().user?.email ?: "",
                appContext!!
            ), false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_unconfirmed_account, container, false)

        // A missing stored user leaves the text empty.
        rootView.findViewById<AppCompatTextView>(R.id.emailText)?.text = AppStorage.getInstance().user?.email
        rootView.findViewById<AppCompatButton>(R.id.resendMailButton)?.setOnClickListener(this)
        rootView.findViewById<AppCompatButton>(R.id.continueButton)?.setOnClickListener(this)
        rootView.findViewById<AppCompatTextView>(R.id.newMailText)?.setOnClickListener(this)

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is UnconfirmedAccountListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so results arriving after detach reach no host, since listener calls use ?.
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // The title is cleared first, then set from the string resource.
        activity?.title = ""

        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.unconfirmed_account_title)
    }

    interface UnconfirmedAccountListener {
        fun onMessage(message: String)
        fun onClose()
    }
}
