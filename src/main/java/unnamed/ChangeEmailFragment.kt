/*
 * Lets the user submit a new email address: the field is checked against EmailValidator as it
 * changes, and a click on submit sends an update request only when the address is valid. The
 * server reply comes back through the request-tag callbacks into handleResponse. The host activity
 * must implement ChangeEmailListener, which receives the success message. The text watcher is
 * attached in onResume and removed in onPause, and the pending Future is cancelled before every
 * new request.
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
 * In questo fragment potrai scegliere di cambiare email ed associare aun nuovo account
 */
class ChangeEmailFragment : BaseFragment(), TextWatcher, View.OnClickListener {

    companion object {

        fun newInstance(): Fragment {
            return ChangeEmailFragment()
        }
    }

    /**
     * Host callback, set in onAttach and cleared in onDetach; while it is null, the safe call
     * drops success messages.
     */
    private var listener: ChangeEmailListener? = null
    /**
     * Future of the last update request, kept so that cancelRequest can stop it before a new
     * submission.
     */
    private var pendingRequest: Future<*>? = null

    /**
     * Whether the current field text passes EmailValidator; onClick reads it to choose between
     * sending the request and showing an inline error.
     */
    private var emailValid = false

    interface ChangeEmailListener {

        /**
         * @param text messaggio di ritorno del server
         */
        fun onMessage(text: String)
    }

    override fun getScreenName(): String = "modifica email vecchio account"

    fun cancelRequest() {
        cancelFuture(pendingRequest)
    }

    override fun getRootLayout(): CoordinatorLayout {
        return view!!.findViewById(R.id.coordinator)
    }

    override fun onTaskStarted(requestTag: String) {
        super.onTaskStarted(requestTag)
        // Only this fragment's request tag shows the loading indicator; other tags get only the
        // base class handling.
        if (requestTag == "zEGO9t") {
            showLoading()
        }
    }

    /**
     * Prima di inviare la richiesta ci assicuriamo che la precedente non sia stata ancora inviata al server
     */
    private fun submitEmailChange() {
        // Cancels any earlier request first, so two quick submits leave only the last one pending.
        cancelRequest()
        val email =
            view!!.findViewById<AppCompatEditText>(R.id.email).text.toString().trim { it <= ' ' }
        pendingRequest = executeRequest(EmailUpdateRequest(email, appContext!!), false)

    }

    // Updates the email validity flag from the given text
    fun validateEmail(text: CharSequence?) {
        emailValid = EmailValidator.isValidEmail(text ?: "")
    }

    private fun handleResponse(requestTag: String, response: Response?) {
        // Branches are checked in order: null, success, unauthorized, email header, no error
        // message, then a dialog. The finally block hides the loading indicator on every path,
        // including when a branch throws.
        try {
            if (response == null) {
                showGenericError(false)
                return
            }
            if (response.isSuccess) {
                var textError = (response as DataMessageResponse).getMessageText()
                // Falls back to a local string when the server sent no message text.
                if (textError == null) {
                    textError = getString(R.string.we_sent_email_to_set_new_password)
                }
                listener?.onMessage(textError)
            } else if (response.isUnauthorized) {
                logout()
            } else if (response.hasHeader("email")) {
                val errorText = response.getHeader("email")
                // Shows the server's email error inline on the field rather than in a dialog.
                view!!.findViewById<AppCompatEditText>(R.id.email).error = errorText
            } else if (!response.hasErrorMessage()) {
                showGenericError(false)
            } else {
                // The dialog appears only while the fragment is added and started; otherwise the
                // error is dropped.
                if (isAddedAndStarted) {
                    UiHelper.showMessageDialog(this.attachedContext!!, response.errorMessage!!)
                }
            }
        } finally {
            hideLoading()
        }

    }

    override fun onTaskFinished(requestTag: String, response: Response?, statusCode: Int) {
        super.onTaskFinished(requestTag, response, statusCode)
        if (requestTag == "zEGO9t") {
            handleResponse(requestTag, response)
        }
    }

    override fun onRetryTask(requestTag: String, attempt: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on every edit while the watcher is attached; the submit button stays enabled, and
        // invalid input is reported only on click.
        emailValid = EmailValidator.isValidEmail(s ?: "")
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun cancelPendingWork() {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement ChangeEmailListener fails at once with a
        // RuntimeException.
        if (context is ChangeEmailListener) {
            this.listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun shouldCheckAppStatus(): Boolean = false

    override fun onClick(v: View?) {
        if (v?.id == R.id.submit) {
            if (emailValid) {
                submitEmailChange()
            } else {
                view!!.findViewById<AppCompatEditText>(R.id.email).error =
                    getString(R.string.email_not_valid_error)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val content = inflater.inflate(R.layout.fragment_change_email, container, false)
        if (content != null) {
            val button = content.findViewById<AppCompatButton>(R.id.submit)
            if (button != null) {
                button.setOnClickListener(this)
            }
        }
        return content
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onPause() {
        view!!.findViewById<AppCompatEditText>(R.id.email).removeTextChangedListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val email = view!!.findViewById<AppCompatEditText>(R.id.email)
        validateEmail(email.text)
        // Validity is recomputed before the watcher is attached, because the text may have changed
        // while the watcher was removed in onPause.
        email.addTextChangedListener(this)
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.change_email_title)
    }
}
