/*
 * Validates the form when the register button is clicked, then launches RegisterRequest and
 * follows it by task tag. Loading shows when the task starts and is hidden in handleResponse
 * whatever the outcome. On success the server's message, or a built confirmation text, goes to the
 * host activity, which must implement RegisterListener. Header field errors land on the e-mail and
 * password fields; other errors show a dialog or a connection error.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.accounts.RegisterResponse
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

/**
 * Registration form: the e-mail and password that RegisterRequest sends, checked as the login form
 * checks them. The server's message goes to the host through RegisterListener.
 */
class RegisterFragment : BaseFragment(), View.OnClickListener {

    companion object {

        /**
         * Creates the fragment with an empty argument Bundle.
         */
        fun newInstance(): Fragment = RegisterFragment().withArguments(Bundle())
    }

    private var listener: RegisterListener? = null
    /**
     * The running request's handle, given to cancelFuture before each new launch so that a second
     * tap replaces the earlier request.
     */
    private var pendingRequest: Future<*>? = null

    override fun getScreenName(): String = "registrazione"

    /**
     * Expects the inflated layout to contain R.id.coordinator; requireView throws if no view has
     * been created yet.
     */
    override fun getRootLayout(): CoordinatorLayout = requireView().findViewById(R.id.coordinator)

    override fun shouldCheckAppStatus(): Boolean? = false

    override fun cancelPendingWork() {
    }

    override fun onRetryTask(taskTag: String, page: Int) {
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        // Only tasks tagged 3JX1 drive this form's loading and response handling; other tags reach
        // the base class only.
        if (taskTag == "3JX1") {
            showLoading()
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, page: Int) {
        super.onTaskFinished(taskTag, response, page)
        if (taskTag == "3JX1") {
            handleResponse(response)
        }
    }

    /** Field errors go to their fields, any other error to a dialog. */
    private fun handleResponse(response: Response?) {
        // The finally block hides the loading view on every branch, including when a branch
        // throws.
        try {
            when {
                response == null -> showConnectionError(false)
                response.isSuccess -> listener?.onMessage((response as RegisterResponse).message2
                    ?: getString(R.string.we_sent_you_confirmation_email, field(R.id.et_email).text.toString().trim()))
                // Only the email and password headers are shown, each on its field; other header
                // keys are ignored.
                response.hasHeaders() -> {
                    response.getHeader("email")?.let { field(R.id.et_email).error = it }
                    response.getHeader("password")?.let { field(R.id.et_password).error = it }
                }
                // The dialog shows only while the fragment is added and started; otherwise the
                // message is dropped.
                response.hasErrorMessage() -> if (isAddedAndStarted) {
                    UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                }
                else -> showConnectionError(false)
            }
        } finally {
            hideLoading()
        }
    }

    private fun field(id: Int): AppCompatEditText = requireView().findViewById(id)

    /** As on the login form: a valid e-mail (trimmed) and a non-empty password, else each field shows its error. */
    override fun onClick(v: View?) {
        val email = field(R.id.et_email).text.toString().trim()
        // The password is not trimmed, so a password of spaces counts as non-empty and passes.
        val password = field(R.id.et_password).text.toString()
        val emailValid = EmailValidator.isValidEmail(email)
        if (!emailValid) {
            field(R.id.et_email).error = getString(R.string.error_invalid_email)
        }
        if (password.isEmpty()) {
            field(R.id.et_password).error = getString(R.string.error_empty_password)
        }
        // Returning only after both checks lets an invalid e-mail and an empty password show their
        // errors at the same time.
        if (!emailValid || password.isEmpty()) {
            return
        }
        UiHelper.hideKeyboard(attachedContext!!, field(R.id.et_email), field(R.id.et_password))
        cancelFuture(pendingRequest)
        // attachedContext and appContext are force-unwrapped, so this only works while the
        // fragment is attached.
        pendingRequest = launchTask(RegisterRequest(email, password, appContext!!), false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_register, container, false)
        view.findViewById<AppCompatButton>(R.id.btn_register).setOnClickListener(this)
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without RegisterListener fails at once with RuntimeException, so listener is
        // non-null for the whole time the fragment is attached.
        if (context is RegisterListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement RegisterListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach, so a response that arrives later skips onMessage through the safe
        // call.
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // Setting the title in onResume restores it each time the fragment returns to the front.
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.ui_btn_register)
    }

    interface RegisterListener {

        /**
         * @param text the server's message
         */
        fun onMessage(text: String)
    }
}
