/*
 * Runs a two-step account deletion screen. One button sends a deletion request and shows the
 * server's reply in a dialog, and a second button sends the typed OTP for verification. Requests
 * go through executeRequest and come back to onTaskStarted and onTaskFinished, which route each
 * task tag to its handler. Local data is wiped and the host notified only after a successful OTP
 * reply and the user acting on its dialog.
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
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

class DeleteAccountFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var listener: AccountDeletionListener? = null
    private var verifyRequest: Future<*>? = null
    private var deleteRequest: Future<*>? = null

    override fun getScreenName(): String = "elimina account"

    override fun getRootLayout(): CoordinatorLayout
        = view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!

    override fun shouldCheckAppStatus(): Boolean? = false

    /**
     * Both task tags show the loading indicator, and the handlers hide it again in their finally
     * blocks.
     */
    public override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        when (taskTag) {
            "hkHt1Wj" -> showLoading()
            "i2f" -> showLoading()
        }
    }

    public override fun onTaskFinished(taskTag: String, response: Response?, responseCode: Int) {
        super.onTaskFinished(taskTag, response, responseCode)
        when (taskTag) {
            "hkHt1Wj" -> handleDeleteResponse(taskTag, response)
            "i2f" -> handleOtpResponse(taskTag, response)
        }
    }

    override fun cancelPendingWork() {}

    override fun onRetryTask(taskTag: String, responseCode: Int) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the attaching context does not implement AccountDeletionListener, because
        // deleteAccount reports through it.
        listener = (context as? AccountDeletionListener)
                ?: throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_delete_account, container, false)
        view.findViewById<AppCompatButton>(R.id.requestDeletionButton)?.setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.submitOtpButton)?.setOnClickListener(this)
        return view
    }

    override fun onResume() {
        super.onResume()
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.label_delete_account)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.requestDeletionButton -> requestDeletion()
            R.id.submitOtpButton -> submitOtp()
        }
    }

    private fun requestDeletion() {
        // Any earlier deletion request is passed to cancelFuture before a new one is started and
        // its Future stored.
        cancelDeleteRequest()
        deleteRequest = executeRequest(DeleteAccountRequest(appContext!!), false)
    }

    private fun handleDeleteResponse(taskTag: String, response: Response?) {
        try {
            // Branches are tested in order. A null response is treated as a connection error, and
            // an unauthorized reply logs out before any error message is considered.
            when {
                response == null -> showConnectionError(false)
                response.isSuccess -> {
                    val deleteResponse = response as DataMessageResponse
                    val message = deleteResponse.getMessageText()!!
                    // Dialogs are shown only while the fragment is added and started, so a reply
                    // that arrives after the screen is left shows nothing.
                    if (isAddedAndStarted) {
                        UiHelper.showCancelableMessageDialog(attachedContext!!, message, false)
                    }
                }
                response.isUnauthorized -> logout()
                response.hasErrorMessage() -> {
                    if (isAddedAndStarted) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                }
                else -> showConnectionError(false)
            }
        } finally {
            // This runs even if the cast or a !! above throws, so the indicator shown in
            // onTaskStarted is cleared.
            hideLoading()
        }
    }


    private fun submitOtp() {
        cancelVerifyRequest()
        val user = AppStorage.getInstance().user
        val identifier = user?.identifier ?: ""
        val otpInput = view?.findViewById<AppCompatEditText>(R.id.otpInput)!!
        // Leading and trailing whitespace is trimmed from the typed code before it is sent.
        val otpValue = otpInput.text?.trim().toString()
        verifyRequest = executeRequest(OtpVerifyRequest(identifier, otpValue, appContext!!), false)
    }

    private fun handleOtpResponse(taskTag: String, response: Response?) {
        try {
            when {
                response == null -> showConnectionError(false)
                response.isSuccess -> {
                    val otpResponse = response as DataMessageResponse
                    val message = otpResponse.getMessageText()!!
                    if (isAddedAndStarted) {
                        UiHelper.showCancelableMessageDialogWithListener(
                                attachedContext!!,
                                message,
                                false
                        ) { _, _ -> deleteAccount() }
                    }
                }
                response.isUnauthorized -> logout()
                // The "otp" header is checked before the generic error message, so a rejected code
                // appears as an inline error on the input field instead of a dialog.
                response.hasHeader("otp") -> {
                    view?.findViewById<AppCompatEditText>(R.id.otpInput)!!
                            .setError(response.getHeader("otp"))
                }
                response.hasErrorMessage() -> {
                    if (isAddedAndStarted) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                }
                else -> showConnectionError(false)
            }
        } finally {
            hideLoading()
        }
    }

    // Clears the local session data and the stored stops, then notifies the host.
    private fun deleteAccount() {
        // The token and user are cleared before the listener fires, so the host is already logged
        // out when onAccountDeleted runs.
        AppStorage.getInstance().clearToken()
        AppStorage.getInstance().clearUser()
        AppStorage.getInstance().setFavouritesStopsSync(false)
        val boxStore = MyApplication.boxStore
        // If boxStore is null, the stored stops are left as they are, and the listener is still
        // called.
        val stopBox = boxStore?.boxFor(Stop::class.java)
        stopBox?.removeAll()
        listener?.onAccountDeleted()
    }

    private fun cancelVerifyRequest() {
        cancelFuture(verifyRequest)
    }

    private fun cancelDeleteRequest() {
        cancelFuture(deleteRequest)
    }

    interface AccountDeletionListener {
        fun onAccountDeleted()
    }

    companion object {
        fun newInstance(): Fragment {
            val args = Bundle()

            val fragment = DeleteAccountFragment()
            return fragment.withArguments(args)
        }
    }
}
