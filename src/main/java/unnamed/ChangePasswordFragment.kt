package unnamed

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.widget.AppCompatEditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response

import java.util.concurrent.Future

/**
 * Fragment used to allow the user to change their password.
 *
 * All activities that show this fragment must implement the
 * [ChangePasswordFragment.ChangePasswordListener] interface
 * to handle interaction events.
 * Use the [ChangePasswordFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ChangePasswordFragment : BaseFragment() {
    /**
     * The current state of the
     * [R.id.et_current_password]
     * EditText. Will be true if there text inside it or false otherwise. This
     * is used to detect if the user inserted no value for current password.
     */
    private var currentPasswordFilled: Boolean = false

    /**
     * The current state of the [R.id.et_new_password] EditText. Will
     * be true if the inserted password is valid or false otherwise.
     */
    private var newPasswordValid: Boolean = false

    /**
     * The current state of the [R.id.et_confirm_new_password] EditText.
     * Will be true if it matches the new password or false otherwise.
     */
    private var confirmPasswordMatches: Boolean = false

    /**
     * [Future] that is cancelled before a new password change request is sent.
     */
    private var pendingTask: Future<*>? = null

    /**
     * The current listener used by this fragment to comunicate with his parent
     * activity.
     */
    private var listener: ChangePasswordListener? = null

    /**
     * This reads the inflated view, so it may only be called between onCreateView and
     * onDestroyView.
     */
    override fun getRootLayout(): CoordinatorLayout
        = view!!.findViewById(R.id.coordinator)

    private val currentPasswordWatcher: TextWatcher

    private val newPasswordWatcher: TextWatcher

    private val confirmPasswordWatcher: TextWatcher

    override fun onTaskFinished(taskTag: String, response: Response?, code: Int) {
        super.onTaskFinished(taskTag, response, code)
        // Only this tag is handled, and it must be the same tag that onTaskStarted checks.
        // Otherwise the loading indicator would be shown but never hidden, or the reverse.
        when (taskTag) {
            "VTu86" ->
                // This method sets loading false
                handleChangeResponse(taskTag, response)
        }
    }

    override fun onRetryTask(taskTag: String, code: Int) {
        //Nothing to do
    }

    override fun cancelPendingWork() {
        //Nothing to do
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        // The same tag as in onTaskFinished. Loading is shown only for the password change task.
        if (TextUtils.equals(taskTag, "VTu86")) {
            showLoading()
        }
    }

    /**
     * Cancels the [.pendingTask].
     */
    private fun cancelPendingTask() {
        cancelFuture(pendingTask)
    }

    /**
     * Sends a [ChangePasswordRequest] with the current and the new password.
     */
    private fun submitPasswordChange() {
        // Any earlier request is cancelled first, so only one password change is outstanding at a
        // time.
        cancelPendingTask()

        val currentPasswordText = view!!.findViewById<AppCompatEditText>(R.id.et_current_password).text
        // A null Editable is sent as an empty string rather than failing.
        val currentPassword = currentPasswordText ?: ""

        val newPasswordText = view!!.findViewById<AppCompatEditText>(R.id.et_new_password).text
        val newPassword = newPasswordText ?: ""

        // The new password is sent without trimming, exactly as typed.
        val request = ChangePasswordRequest(currentPassword, newPassword, appContext!!)
        pendingTask = launchTask(request, false)
    }

    /**
     * Sets the value of [.confirmPasswordMatches].
     *
     * @param s The current text inside the [R.id.et_confirm_new_password].
     */
    private fun checkConfirmMatches(s: CharSequence?) {
        // Compare the confirm password with the new password
        confirmPasswordMatches =
            newPasswordValid &&
                    TextUtils.equals(
                        view!!.findViewById<AppCompatEditText>(R.id.et_new_password).text.toString(), s.toString()
                    )
    }

    /**
     * Sets the value of [.currentPasswordFilled].
     *
     * @param s The current text inside the [R.id.et_current_password].
     */
    private fun updateCurrentFilled(s: CharSequence?) {
        // Check if it is filled
        currentPasswordFilled = null != s && s.length > 0//Is filled
    }

    /**
     * Validates all fields of the form.
     */
    private fun validateAllFields() {
        // Only the current password is trimmed here, so a value of only spaces counts as not
        // filled when the screen resumes.
        updateCurrentFilled(view!!.findViewById<AppCompatEditText>(R.id.et_current_password).text?.trim())
        // This must run before checkConfirmMatches, because that check reads newPasswordValid.
        updateNewValid(view!!.findViewById<AppCompatEditText>(R.id.et_new_password).text)
        checkConfirmMatches(view!!.findViewById<AppCompatEditText>(R.id.et_confirm_new_password).text)
    }

    /**
     * Sets the value of [.newPasswordValid].
     *
     * @param s The current text inside the [R.id.et_new_password].
     */
    private fun updateNewValid(s: CharSequence?) {
        //Format is valid? Must have at least 8 characters
        newPasswordValid = null != s && s.length > 7

        //Update confirm matches too
        confirmPasswordMatches = if (newPasswordValid) TextUtils.equals(
            view!!.findViewById<AppCompatEditText>(R.id.et_confirm_new_password).text.toString(),
            s.toString()
        ) else false
    }

    /**
     * Handles the response of the password change request.
     *
     * @param taskTag  The tag of the task that retrieved the response.
     * @param response The [Response] of the server.
     */
    private fun handleChangeResponse(taskTag: String?, response: Response?) {
        // The finally block hides the loading indicator on every path, including when a branch
        // throws, so the spinner shown in onTaskStarted never stays up.
        try {
            // A null response and a failed response with no headers, no unauthorized flag and no
            // message both end in the same connection error.
            if (null != response) {
                if (response.isSuccess) {
                    //Notify the listener
                    listener?.onPasswordChanged()
                } else if (response.hasHeaders()) {
                    // The keys checked here are taken as field names, and each value is shown as
                    // the error on the matching field. Keys for other fields are ignored.
                    val headers = response.getHeaders()!!

                    //Show the errors
                    if (headers.containsKey("current_password")) {
                        view!!.findViewById<AppCompatEditText>(R.id.et_current_password)
                            .setError(headers["current_password"] as CharSequence?)
                    }

                    if (headers.containsKey("new_password")) {
                        view!!.findViewById<AppCompatEditText>(R.id.et_new_password)
                            .setError(headers["new_password"] as CharSequence?)
                    }
                } else if (response.isUnauthorized) {
                    logout()
                } else if (response.hasErrorMessage()) {
                    // The dialog needs an attached context, so the message is dropped when the
                    // fragment is not added and started.
                    if (isAddedAndStarted) {
                        //Shows the message to the user
                        UiHelper.showMessageDialog(attachedContext!!, response.getErrorMessage()!!)
                    }
                } else {
                    // Error trying to save (unknown)
                    showConnectionError(false)
                }
            } else {
                //Error trying to save
                showConnectionError(false)
            }
        } finally {
            //Stop the loading
            hideLoading()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ChangePasswordListener. Any other context fails fast at attach
        // time instead of later, when the password change succeeds.
        if (context is ChangePasswordListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //We have options to show
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        //Clear the menu
        menu.clear()
        //Inflate the menu
        inflater.inflate(R.menu.menu_confirm, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // The reference is cleared so that a response arriving after detach can't call back into a
        // detached activity. The safe call in handleChangeResponse then does nothing.
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.confirm) {
            // Save button

            //Is form valid? If yes, do the request. If no, notify user
            if (currentPasswordFilled && newPasswordValid && confirmPasswordMatches) {
                //Hide keyboard
                UiHelper.hideKeyboard(
                    attachedContext!!, view!!.findViewById<EditText>(R.id.et_current_password),
                    view!!.findViewById<EditText>(R.id.et_new_password),
                    view!!.findViewById<EditText>(R.id.et_confirm_new_password)
                )

                //Do the request
                submitPasswordChange()
            } else {

                //Either current password not filled or new password not valid. Show the error
                if (!currentPasswordFilled) {
                    view!!.findViewById<AppCompatEditText>(R.id.et_current_password)
                        .error = getString(R.string.error_password_required)
                }

                if (!newPasswordValid) {
                    view!!.findViewById<AppCompatEditText>(R.id.et_new_password)
                        .error = getString(R.string.error_password_required)
                }

                // A mismatch is only reported once the new password is valid, so a short new
                // password shows a single error instead of two.
                if (newPasswordValid && !confirmPasswordMatches) {//Only check if new password valid
                    view!!.findViewById<AppCompatEditText>(R.id.et_confirm_new_password)
                        .error = getString(R.string.error_password_mismatch)
                }
            }

            //Handled
            return true
        } else {
            //Not this menu
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        //Remove listeners
        view!!.findViewById<AppCompatEditText>(R.id.et_current_password).removeTextChangedListener(currentPasswordWatcher)
        view!!.findViewById<AppCompatEditText>(R.id.et_new_password).removeTextChangedListener(newPasswordWatcher)
        view!!.findViewById<AppCompatEditText>(R.id.et_confirm_new_password).removeTextChangedListener(confirmPasswordWatcher)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        //Set the title
        setTitleRes(R.string.title_change_password)

        //Set listeners
        view!!.findViewById<AppCompatEditText>(R.id.et_current_password).addTextChangedListener(currentPasswordWatcher)
        view!!.findViewById<AppCompatEditText>(R.id.et_new_password).addTextChangedListener(newPasswordWatcher)
        view!!.findViewById<AppCompatEditText>(R.id.et_confirm_new_password).addTextChangedListener(confirmPasswordWatcher)

        //Validate the fields
        validateAllFields()
    }

    override fun shouldCheckAppStatus(): Boolean? {
        // This screen is never a top-level destination.
        return false
    }

    /**
     * Interface that must be implemented by the
     * [Activity] that contains this fragment in order to communicate with it.
     */
    interface ChangePasswordListener {
        /**
         * Called when the password successfully changes.
         */
        fun onPasswordChanged()
    }

    companion object {
        /**
         * @return A new instance of fragment [ChangePasswordFragment].
         */
        fun newInstance(): Fragment {
            return ChangePasswordFragment()
        }
    }

    override fun getScreenName(): String {
        return "modifica passowrd"
    }

    init {

        // These watchers are assigned here because the vals above have no initializer. Each one
        // reacts only in onTextChanged, with the full current text.
        currentPasswordWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
                //Does nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateCurrentFilled(s)
            }

            override fun afterTextChanged(s: Editable?) {
                //Does nothing
            }
        }

        newPasswordWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
                //Does nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Editing the new password also recomputes confirmPasswordMatches, so a confirm
                // field that matched before no longer counts once the new password changes.
                updateNewValid(s)
            }

            override fun afterTextChanged(s: Editable?) {
                //Does nothing
            }
        }

        confirmPasswordWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
                //Does nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The confirm field counts as matching only while the new password is also valid.
                checkConfirmMatches(s)
            }

            override fun afterTextChanged(s: Editable?) {
                //Does nothing
            }
        }
    }
}
