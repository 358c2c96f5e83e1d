/*
 * Lets the user request a password reset by email. A text watcher checks the trimmed field on each
 * change and enables the reset button only for a valid address. A click sends a reset request, and
 * the reply comes back through the request-tag callbacks. The host must implement
 * PasswordRecoveryListener to receive the success message. The watcher is active between onResume
 * and onPause, and the pending Future is cancelled before each new request.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

/**
 * In questo fragment potrai scegliere di cambiare password del tuo vecchio account
 */
class PasswordRecoveryFragment : BaseFragment(), View.OnClickListener {

    companion object {

        fun newInstance(): Fragment {
            val bundle = Bundle()
            return PasswordRecoveryFragment().withArguments(bundle)
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; the safe call skips the message when no host is
     * attached.
     */
    private var listener: PasswordRecoveryListener? = null

    /**
     * Mirrors the enabled state of the reset button and is updated by the watcher and in onResume.
     */
    private var emailValid = false
    private var pendingRequest: Future<*>? = null

    /**
     * A class to implements text watcher of email field
     */
    private val emailWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            emailValid = EmailValidator.isValidEmail(s?.trim() ?: "")
            view!!.findViewById<AppCompatButton>(R.id.resetButton).isEnabled = emailValid
        }

        override fun afterTextChanged(s: Editable?) {

        }

    }

    override fun getScreenName(): String {
        return "password dimenticata"
    }

    fun cancelRequest() {
        cancelFuture(pendingRequest)
    }

    override fun getRootLayout(): CoordinatorLayout {
        return view!!.findViewById(R.id.coordinator)
    }

    override fun cancelPendingWork() {

    }

    override fun onRetryTask(requestTag: String, attempt: Int) {

    }

    /**
     * Async task specific callback, called when task is started
     */
    override fun onTaskStarted(requestTag: String) {
        super.onTaskStarted(requestTag)
        // Only this fragment's reset tag turns on the loading indicator.
        if (requestTag == "tD44") {
            showLoading()
        }
    }

    /**
     * Async task specific callback, called when a server response come or when an error is
     * generated
     */
    override fun onTaskFinished(requestTag: String, response: Response?, statusCode: Int) {
        super.onTaskFinished(requestTag, response, statusCode)
        if (requestTag == "tD44") {
            handleResponse(requestTag, response)
        }
    }

    /**
     * A method to handle server response
     */
    private fun handleResponse(@Suppress("UNUSED_PARAMETER") requestTag: String, response:
    Response?) {
        try {
            // The first matching branch wins, so an unauthorized response never reaches the header
            // or error-message checks; hideLoading in finally runs on every path.
            when {
                response == null -> {
                    showGenericError(false)
                }
                response.isSuccess -> {
                    val dataResponse = response as DataMessageResponse
                    // On success, the response is treated as a DataMessageResponse and its message
                    // text is handed to the host.
                    listener?.onMessage(dataResponse.getMessageText()!!)
                }
                response.isUnauthorized -> {
                    logout()
                }
                response.hasHeaders() -> {
                    val headers = response.getHeaders()!!
                    // When headers exist but hold no email key, nothing is shown beyond hiding the
                    // loading indicator.
                    if (headers.containsKey("email")) {
                        view!!.findViewById<AppCompatEditText>(R.id.email).error = headers["email"]
                    }
                }
                !response.hasErrorMessage() -> {
                    showGenericError(false)
                }
                // An error message is shown in a dialog only while the fragment is added and
                // started; otherwise the response is dropped.
                isAddedAndStarted -> {
                    UiHelper.showMessageDialog(this.attachedContext!!, response.errorMessage!!)
                }
            }
        } finally {
            hideLoading()
        }

    }

    /**
     * This method starts an async task to reset user password
     */
    fun submitReset() {
        // Stops any earlier request first, so only the newest reset stays pending.
        cancelRequest()
        // Trims characters whose code is at or below space from both ends before sending.
        val email =
            view!!.findViewById<AppCompatEditText>(R.id.email).text.toString().trim { it <= ' ' }
        pendingRequest = executeRequest(PasswordResetRequest(email, appContext!!), false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PasswordRecoveryListener) {
            this.listener = context
        } else {
            // Attaching to a host without PasswordRecoveryListener fails at once.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The watcher and onResume enable this button only for a valid address, so the
            // validity check is not repeated here.
            R.id.resetButton -> {
                submitReset()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val response = inflater.inflate(R.layout.fragment_reset_email, container, false)!!
        val resetButton = response.findViewById<AppCompatButton>(R.id.resetButton)
        resetButton.setOnClickListener(this)
        return response
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * When the system calls {@link this#onPause()} we remove the text watcher
     */
    override fun onPause() {
        // Removed here and added again in onResume, so each resume registers the watcher once.
        view!!.findViewById<AppCompatEditText>(R.id.email).removeTextChangedListener(emailWatcher)
        super.onPause()
    }

    /**
     * In {@link this#onResume()} method we set text watcher on email field to follow email
     * modifications and set a correct title for the action bar
     */
    override fun onResume() {
        super.onResume()
        val email = view!!.findViewById<AppCompatEditText>(R.id.email)
        // After the watcher is attached, validity and the button state are recomputed from the
        // current text, because edits made while the watcher was removed were not observed.
        email.addTextChangedListener(emailWatcher)
        val emailText = email.text
        val text = emailText?.trim() ?: ""
        emailValid = EmailValidator.isValidEmail(text)
        view!!.findViewById<AppCompatButton>(R.id.resetButton).isEnabled = emailValid
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.reset_email_title)
    }

    interface PasswordRecoveryListener {

        /**
         * @param text messaggio di ritorno del server
         */
        fun onMessage(text: String)
    }
}
