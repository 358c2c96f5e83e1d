/*
 * Drives a sign-in form: two text watchers keep emailValid and passwordValid current, and the
 * login button either marks invalid fields or launches a LoginRequest. onTaskFinished routes each
 * finished task by its tag to one of three handlers. A successful response on tag "OUS" stores the
 * token, clears the favourites sync key and cached tickets, and starts a profile request. A
 * successful response on tag "fda0052" is read as a ProfileResponse: it saves the user and, when
 * push notifications are on and the stored device token is not yet registered, starts a device
 * registration before telling the host the login is done. Each handler leaves the loading
 * indicator up when it starts another request, so only the last step in that chain hides it.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.rest.response.appmanager.RegisterDeviceResponse
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

class LoginFragment : BaseFragment(), View.OnClickListener {
    /**
     * Read from the "key_allow_skip" argument in onCreate; when true the options menu shows the
     * skip item.
     */
    var allowSkip: Boolean = false
    /**
     * Handles of the running login, device registration and profile tasks, kept so that each can
     * be cancelled before a new one of the same kind starts.
     */
    var loginCall: Future<*>? = null
    var deviceCall: Future<*>? = null
    var profileCall: Future<*>? = null
    /**
     * Recomputed by the text watchers and by restoreFormState; onClick refuses to submit unless
     * both flags are true.
     */
    var emailValid: Boolean = false
    var passwordValid: Boolean = false

    var listener: LoginListener? = null
    /**
     * Only the three tags handled in onTaskFinished show the loading indicator; other tags reach
     * only the base class.
     */
    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        when (taskTag) {
            "fda0052", "OUS", "j09HwS8" -> showLoading()
        }
    }

    /**
     * Dispatches by tag: "fda0052" to the user/profile handler, "j09HwS8" to device registration
     * and "OUS" to the token handler; e is only passed on to the base class.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, e: Int) {
        super.onTaskFinished(taskTag, response, e)
        when (taskTag) {
            "fda0052" -> handleLoginResponse(taskTag, response)
            "j09HwS8" -> handleDeviceRegistrationResponse(taskTag, response)
            "OUS" -> handleTokenResponse(taskTag, response)
        }
    }

    /**
     * Cancels the login and profile tasks through the base class's cancelFuture.
     */
    override fun cancelPendingWork() {
        cancelLoginCall()
        cancelProfileCall()
    }

    override fun getRootLayout(): CoordinatorLayout {
        return requireView().findViewById(R.id.coordinator)
    }

    fun cancelProfileCall() {
        cancelFuture(profileCall)
    }

    fun cancelLoginCall() {
        cancelFuture(loginCall)
    }

    fun cancelDeviceCall() {
        cancelFuture(deviceCall)
    }

    fun updateEmailValidity(text: CharSequence?) {
        // A null text is checked as an empty string rather than skipped.
        this.emailValid = EmailValidator.isValidEmail(text ?: "")
    }

    /**
     * Recomputes both flags from whatever the fields already hold, because the watchers see only
     * edits made while they are attached; the email is trimmed here as it is in submitLogin.
     */
    fun restoreFormState() {
        val email = requireView().findViewById<AppCompatEditText>(R.id.et_email).text
        updateEmailValidity(email?.trim())
        updatePasswordValidity(requireView().findViewById<AppCompatEditText>(R.id.et_password).text)
        enableSubmitButton()
    }

    /**
     * Enables the button whatever the flags say; invalid input is caught and reported in onClick
     * instead.
     */
    fun enableSubmitButton() {
        requireView().findViewById<AppCompatButton>(R.id.btn_login).isEnabled = true
    }

    fun updatePasswordValidity(text: CharSequence?) {
        // Any non-empty text counts as valid, even whitespace only; null counts as invalid.
        this.passwordValid = text?.isNotEmpty() ?: false
    }

    /**
     * Replaces any running profile task; getAppContext must not return null here or the !! throws.
     */
    fun requestProfile() {
        cancelProfileCall()
        val context: Context = getAppContext()!!
        profileCall = launchTask(UserProfileRequest(context), false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast so that the listener can be used later without type checks; the reference is
        // dropped again in onDetach.
        if (context !is LoginListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        } else {
            listener = context
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_login -> {
                // Each invalid field gets its own inline error, so both can be flagged at once,
                // and no request is sent.
                if (!emailValid || !passwordValid) {
                    if (!emailValid) {
                        requireView().findViewById<AppCompatEditText>(R.id.et_email).error =
                            getString(R.string.error_invalid_email)
                    }
                    if (!passwordValid) {
                        requireView().findViewById<AppCompatEditText>(R.id.et_password).error =
                            getString(R.string.error_empty_password)
                    }
                    return
                }
                // The keyboard is hidden only when the fragment is added and started, since that
                // needs an attached context; the login is sent either way.
                if (isAddedAndStarted) {
                    val context: Context = getAttachedContext()!!
                    val fields = arrayOf<EditText>(
                        requireView().findViewById(R.id.et_email),
                        requireView().findViewById(R.id.et_password)
                    )
                    UiHelper.hideKeyboard(context, *fields)
                }
                submitLogin()
            }
            R.id.btn_register, R.id.tv_register -> {
                listener?.onRegisterRequested()
            }
            R.id.tv_forgot_password -> {
                listener?.onForgotPasswordRequested()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        val arguments: Bundle? = this.getArguments()
        // The argument is required: newInstance sets it, and a fragment created without it throws
        // here.
        if (arguments != null && arguments.containsKey("key_allow_skip")) {
            this.allowSkip = this.requireArguments().getBoolean("key_allow_skip")
        } else {
            throw RuntimeException("Missing parameter!!")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so that items from earlier inflations don't stay; with allowSkip false the
        // menu stays empty.
        menu.clear()
        if (this.allowSkip) {
            inflater.inflate(R.menu.menu_login, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_login, container, false)
        val context: Context = this.getAppContext()!!

        // Puts each field's icon in the start slot only; the other three drawable slots are null.
        view.findViewById<AppCompatEditText>(R.id.et_email).setCompoundDrawablesWithIntrinsicBounds(
            DrawableLoader.loadDrawable(context, R.drawable.ic_field_email), null, null, null
        )
        view.findViewById<AppCompatEditText>(R.id.et_password).setCompoundDrawablesWithIntrinsicBounds(
            DrawableLoader.loadDrawable(context, R.drawable.ic_field_password), null, null, null
        )
        view.findViewById<AppCompatButton>(R.id.btn_login).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_register).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(R.id.tv_forgot_password).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(R.id.tv_register).setOnClickListener(this)
        return view
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the skip item is handled, and only while a listener is attached; the base class
        // result is returned in every case.
        listener?.let {
            if (item.itemId == R.id.menu_skip_login) {
                listener?.onSkipRequested()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Removed on pause and added again on resume, so each watcher is attached once while the
        // fragment is resumed.
        requireView().findViewById<AppCompatEditText>(R.id.et_email).removeTextChangedListener(this.emailWatcher)
        requireView().findViewById<AppCompatEditText>(R.id.et_password).removeTextChangedListener(this.passwordWatcher)
        super.onPause()
    }



    override fun onResume() {
        super.onResume()
        requireView().findViewById<AppCompatEditText>(R.id.et_email).addTextChangedListener(this.emailWatcher)
        requireView().findViewById<AppCompatEditText>(R.id.et_password).addTextChangedListener(this.passwordWatcher)
        // Needed because text set while the watchers were detached, such as restored state, never
        // reached them.
        this.restoreFormState()
        UiHelper.setActivityTitleRes(getLifecycleActivity(), R.string.title_sign_in)
    }

    fun submitLogin() {
        cancelLoginCall()
        // The email is trimmed, but the password is sent exactly as typed.
        val email = requireView().findViewById<AppCompatEditText>(R.id.et_email).text.toString().trim()
        val password = requireView().findViewById<AppCompatEditText>(R.id.et_password).text.toString()
        val context: Context = getAppContext()!!
        loginCall = launchTask(LoginRequest(email, password, context), false)
    }

    fun handleLoginResponse(taskTag: String, response: Response?) {
        // Set to false only when another request takes over the loading indicator, so that finally
        // hides it on every other path, including early returns and exceptions.
        var shouldHideLoading = true
        try {
            if (response != null) {
                if (response.isSuccess) {
                    // A success on this tag must carry a ProfileResponse with non-null data;
                    // otherwise the cast or !! throws, and finally still hides the loading
                    // indicator.
                    val user = (response as ProfileResponse).data!!
                    val storage: AppStorage = AppStorage.getInstance()
                    storage.saveUser(user)
                    if (storage.hasPushNotifications) {
                        val deviceToken = storage.getFirebaseTokenState()
                        // Registration is needed only when a token is stored and not yet marked
                        // registered; in all other cases the login completes at once.
                        if (deviceToken != null && !deviceToken.registered) {
                            // the loading stays visible until the device registration finishes
                            shouldHideLoading = false
                            this.requestDeviceRegistration(deviceToken.token, Analytics.getDeviceName())
                            return
                        }
                    }

                    listener?.onLoginCompleted()
                    return
                }

                if (response.hasErrorMessage()) {
                    if (this.isAddedAndStarted) {
                        val context: Context = getAttachedContext()!!
                        UiHelper.showMessageDialog(context, response.errorMessage!!)
                    }
                    return
                }
            }
            // Reached for a null response, or for a failure that has no error message.
            showConnectionError(false)
        } finally {
            if (shouldHideLoading) {
                hideLoading()
            }
        }
    }

    fun handleDeviceRegistrationResponse(taskTag: String, response: Response?) {
        // The login is completed in finally whether registration succeeds, fails or throws, so it
        // never holds up sign-in; only a success records the token.
        try {
            if (response == null || !response.isSuccess) {
                return
            }
            val registrationId = (response as RegisterDeviceResponse).registrationId!!
            val storage: AppStorage = AppStorage.getInstance()
            // The server's registration id is stored as the token and flagged registered, so
            // handleLoginResponse won't ask to register it again.
            storage.saveFirebaseTokenState(TokenInfo(registrationId, true))
        } finally {
            hideLoading()
            listener?.onLoginCompleted()
        }
    }

    fun handleTokenResponse(taskTag: String, response: Response?) {
        var shouldHideLoading = true
        try {
            if (response != null) {
                if (response.isSuccess) {
                    // the profile request keeps the loading visible
                    shouldHideLoading = false
                    val storage: AppStorage = AppStorage.getInstance()
                    storage.saveToken(response as TokenResponse)
                    storage.clearFavouritesSyncKey()
                    // and the ticket lists cached for an earlier user are dropped
                    TicketCache.instance.clear()
                    this.requestProfile()
                    return
                }

                // For unauthorized responses, the isEa01Error case passes the trimmed email to the
                // listener; any other case shows a generic failure dialog when the fragment is
                // started.
                if (response.isUnauthorized()) {
                    if (response.isEa01Error()) {
                        listener?.onEmailNotVerified(
                            requireView().findViewById<AppCompatEditText>(R.id.et_email).text.toString().trim()
                        )
                    } else if (this.isAddedAndStarted) {
                        UiHelper.showResMessageDialog(getAttachedContext()!!, R.string.login_failed_message)
                    }
                    return
                }

                // Field errors come in the response headers under the keys "email" and "password";
                // each key that is present sets that field's inline error, and headers with
                // neither key show nothing.
                if (response.hasHeaders()) {
                    val errors = response.getHeaders()!!
                    if (errors.containsKey("email")) {
                        requireView().findViewById<AppCompatEditText>(R.id.et_email).error =
                            errors["email"] as String?
                    }

                    if (errors.containsKey("password")) {
                        requireView().findViewById<AppCompatEditText>(R.id.et_password).error =
                            errors["password"] as String?
                    }
                    return
                }

                if (response.hasErrorMessage()) {
                    if (this.isAddedAndStarted) {
                        val context: Context = getAttachedContext()!!
                        UiHelper.showMessageDialog(context, response.errorMessage!!)
                    }
                    return
                }
            }

            // Null responses and failures that match none of the cases above end up here as a
            // connection error.
            showConnectionError(false)
        } finally {
            if (shouldHideLoading) {
                hideLoading()
            }
        }
    }

    fun requestDeviceRegistration(token: String, platform: String) {
        // Replaces any running registration task before launching a new one.
        this.cancelDeviceCall()
        val context: Context = getAppContext()!!
        deviceCall = launchTask(DeviceRegistrationRequest(token, platform, context), true)
    }

    /**
     * Left empty, so a retry for any tag does nothing.
     */
    override fun onRetryTask(taskTag: String, e: Int) {
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    override fun getScreenName(): String {
        return "login"
    }

    /**
     * Both watchers act only in onTextChanged, updating their flag from the current text and
     * enabling the button again.
     */
    val emailWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateEmailValidity(s)
            enableSubmitButton()
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    val passwordWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updatePasswordValidity(s)
            enableSubmitButton()
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    companion object {
        /**
         * Builds the fragment with the "key_allow_skip" argument that onCreate requires.
         */
        fun newInstance(allowSkip: Boolean): Fragment {
            val arguments = Bundle()
            arguments.putBoolean("key_allow_skip", allowSkip)
            val fragment: LoginFragment = LoginFragment()
            return fragment.withArguments(arguments)
        }
    }
    /**
     * Callbacks to the host activity, which onAttach requires it to implement; onEmailNotVerified
     * receives the trimmed email from the form.
     */
    interface LoginListener {
        fun onRegisterRequested()

        fun onForgotPasswordRequested()

        fun onSkipRequested()

        fun onLoginCompleted()

        fun onEmailNotVerified(email: String)
    }


}
