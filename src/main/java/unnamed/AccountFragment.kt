/*
 * Shows the account screen with the user's display name, links to details, help and support, and
 * actions to log out or delete the account. Taps and the tracking switch report to this fragment
 * as their listener. The fragment either passes navigation to the host activity through
 * AccountListener or starts a request with launchTask. Each request's Future is kept in
 * primaryFuture or secondaryFuture so that a repeat cancels the earlier one. The overridden
 * onTaskStarted and onTaskFinished get the task tag and use it to pick the loading state and the
 * response handler.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.views.AccountItemView

import java.util.concurrent.Future

class AccountFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set to the host activity in onAttach and cleared in onDetach, so every call uses ?. and is
     * silently dropped while the fragment is detached.
     */
    var listener: AccountListener? = null
    /**
     * Future of the account deletion started by sendDeleteRequest; replaced on each call after the
     * previous one is cancelled.
     */
    var primaryFuture: Future<*>? = null
    /**
     * Future of the StatusRequest started by sendSecondaryRequest, managed the same way as
     * primaryFuture.
     */
    var secondaryFuture: Future<*>? = null

    /**
     * Callbacks the host activity must provide; the fragment only signals these events and leaves
     * navigation to the host.
     */
    interface AccountListener {
        fun onDetailsRequested()

        fun onHelpRequested()

        fun onRetryRequested()

        fun onCancelled()

        fun onSupportRequested()
    }

    /**
     * The base handling runs first for every tag. Then one tag goes to handleDeleteResponse and
     * the other to handleUpdateResponse, and any other tag gets nothing more.
     */
    override fun onTaskFinished(taskTag: String, response: Response?, code: Int) {
        super.onTaskFinished(taskTag, response, code)
        if (taskTag == "hkHt1Wj") {
            handleDeleteResponse(taskTag, response)
        } else if (taskTag == "214RU67A") {
            handleUpdateResponse(taskTag, response)
        }
    }

    /**
     * Both tags show the same loading indicator, which each response handler hides again in its
     * finally block.
     */
    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        if (taskTag == "hkHt1Wj") {
            showLoading()
        } else if (taskTag == "214RU67A") {
            showLoading()
        }
    }

    /**
     * The non-null assertion throws if the view does not exist yet or has been destroyed, or if
     * the layout has no coordinator.
     */
    override fun getRootLayout(): CoordinatorLayout {
        val root = view?.findViewById<CoordinatorLayout>(R.id.coordinator)
        return root!!
    }

    fun cancelPrimary() {
        cancelFuture(primaryFuture)
    }

    fun cancelSecondary() {
        cancelFuture(secondaryFuture)
    }

    /**
     * Cancelling first keeps at most one tracked deletion in flight. getAppContext()!! throws when
     * no context is available.
     */
    fun sendDeleteRequest() {
        cancelPrimary()
        val context = getAppContext()!!
        primaryFuture = launchTask(DeleteAccountRequest(context), false)
    }

    /**
     * A null response is shown as a connection error. On success, the server's message is shown in
     * a dialog whose button calls onCancelled. Unauthorized logs out, a server error message is
     * shown as is, and anything else counts as a connection error. Dialogs appear only while the
     * fragment is added and started.
     */
    fun handleDeleteResponse(tag: String, response: Response?) {
        try {
            if (response == null) {
                showConnectionError(false)
                return
            }
            if (response.isSuccess()) {
                // The cast and the !! throw if the success response is not a DataMessageResponse
                // or has no text; the finally block still hides loading.
                val messageText = (response as DataMessageResponse).getMessageText()!!
                if (isAddedAndStarted()) {
                    UiHelper.showCancelableMessageDialogWithListener(
                        getAttachedContext()!!, messageText, false,
                        DialogInterface.OnClickListener { _, _ -> listener?.onCancelled() }
                    )
                }
            } else if (response.isUnauthorized()) {
                logout()
            } else if (response.hasErrorMessage()) {
                if (isAddedAndStarted()) {
                    UiHelper.showMessageDialog(getAttachedContext()!!, response.getErrorMessage()!!)
                }
            } else {
                showConnectionError(false)
            }
        } finally {
            // Runs on every path, including the early return for a null response and any exception
            // above.
            hideLoading()
        }
    }

    /**
     * Differs from the delete handler: a null response returns quietly after hiding loading, and
     * unauthorized is not checked on its own. Success asks the host to retry through
     * onRetryRequested, and the error dialog only requires the fragment to be added, not started.
     */
    fun handleUpdateResponse(tag: String, response: Response?) {
        try {
            if (response == null) {
                return
            }
            if (response.isSuccess()) {
                listener?.onRetryRequested()
            } else if (response.hasErrorMessage()) {
                if (isAdded) {
                    UiHelper.showCancelableMessageDialog(getAttachedContext()!!, response.getErrorMessage()!!, false)
                }
            } else {
                showConnectionError(false)
            }
        } finally {
            hideLoading()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Rejecting any other host here means listener always holds an AccountListener while
        // attached.
        if (context !is AccountListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        listener = context
    }

    /**
     * Switching tracking off while the trip service runs is refused. The switch is set back on, a
     * dialog explains why, and the stored consent stays as it was. For example, state false with
     * the service running gives isChecked true and no write to trackingConsent.
     */
    override fun onCheckedChanged(button: CompoundButton?, state: Boolean) {
        if (!state && Analytics.isTripServiceRunning(getAppContext())) {
            // Revert the switch without triggering this listener again
            view?.findViewById<Switch>(R.id.trackingSwitch)!!.setOnCheckedChangeListener(null)
            view?.findViewById<Switch>(R.id.trackingSwitch)!!.isChecked = !state
            // Re-registering afterwards lets later user toggles reach this method again.
            view?.findViewById<Switch>(R.id.trackingSwitch)!!.setOnCheckedChangeListener(this)
            val builder = AlertDialog.Builder(getAttachedContext()!!)
                .setTitle(it.fenvivo.generic.R.string.app_name)
                .setMessage(R.string.tracking_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.action_got_it, null)
            if (isAddedAndStarted()) {
                builder.show()
            }
            return
        }
        // Reached when the switch turns on, or turns off while no trip service runs; the new state
        // is stored as the user's tracking consent.
        AppStorage.getInstance().trackingConsent = state
    }

    /**
     * Dispatches on the tapped view's id. Help, details and support go straight to the host.
     * Delete first asks for confirmation and calls sendDeleteRequest only from the positive
     * button, and the profile action opens a logout confirmation.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.userHelpText) {
            listener?.onHelpRequested()
        } else if (id == R.id.userDetailsText) {
            listener?.onDetailsRequested()
        } else if (id == R.id.userSupportText) {
            listener?.onSupportRequested()
        } else if (id == R.id.deleteActionText) {
            if (isAddedAndStarted()) {
                UiHelper.showTwoButtonResDialog(
                    getAttachedContext()!!, it.fenvivo.generic.R.string.app_name, R.string.delete_account_confirm, false,
                    DialogInterface.OnClickListener { _, _ -> sendDeleteRequest() }, null
                )
            }
        } else if (id == R.id.profileActionText) {
            // On continue, a StatusRequest is sent when push notifications are enabled; otherwise
            // the host gets onRetryRequested at once, the same callback handleUpdateResponse uses
            // on success.
            val builder = AlertDialog.Builder(getAttachedContext()!!)
                .setTitle(it.fenvivo.generic.R.string.app_name)
                .setMessage(R.string.dialog_logout_message)
                .setCancelable(false)
                .setPositiveButton(R.string.action_continue) { _, _ ->
                    if (AppStorage.getInstance().hasPushNotifications) {
                        sendSecondaryRequest()
                    } else {
                        listener?.onRetryRequested()
                    }
                }
                .setNegativeButton(R.string.action_not_now, null)
            if (isAddedAndStarted()) {
                builder.show()
            }
        }
    }

    /**
     * Hides the secondary account item, the extra view, and the tracking switch and label. It
     * marks the two headings as accessibility headings and fills the account item with the display
     * name. It also registers this fragment as the click and check listener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewInflate = inflater.inflate(R.layout.fragment_account, container, false)
        viewInflate.findViewById<AccountItemView>(R.id.secondaryAccountItem).visibility = View.GONE
        viewInflate.findViewById<View>(R.id.extraView).visibility = View.GONE
        ViewUtils.setAccessibilityHeading(viewInflate.findViewById<AppCompatTextView>(R.id.titleHeading), 2)
        ViewUtils.setAccessibilityHeading(viewInflate.findViewById<AppCompatTextView>(R.id.sectionHeading), 2)
        val token = AppStorage.getInstance().getToken()
        val user = AppStorage.getInstance().user
        val accountItemView = viewInflate.findViewById<AccountItemView>(R.id.userAccountItem)
        val currentUser = AppStorage.getInstance().user
        // Falls back to an empty value when there is no stored user or the user has no display
        // name.
        var str = ""
        if (currentUser != null) {
            val first = currentUser.getDisplayName()
            if (first != null) {
                str = first
            }
        }
        accountItemView.value = str
        // The details, support and help links are shown only when both a token and a user are
        // stored; if either is missing, all three are hidden.
        if (token != null && user != null) {
            viewInflate.findViewById<AppCompatTextView>(R.id.userDetailsText).visibility = View.VISIBLE
            viewInflate.findViewById<AppCompatTextView>(R.id.userSupportText).visibility = View.VISIBLE
            viewInflate.findViewById<AppCompatTextView>(R.id.userHelpText).visibility = View.VISIBLE
        } else {
            viewInflate.findViewById<AppCompatTextView>(R.id.userDetailsText).visibility = View.GONE
            viewInflate.findViewById<AppCompatTextView>(R.id.userSupportText).visibility = View.GONE
            viewInflate.findViewById<AppCompatTextView>(R.id.userHelpText).visibility = View.GONE
        }
        val switchId = R.id.trackingSwitch
        viewInflate.findViewById<Switch>(switchId).visibility = View.GONE
        viewInflate.findViewById<AppCompatTextView>(R.id.trackingLabel).visibility = View.GONE
        // The listener is attached even though the switch is hidden just above.
        viewInflate.findViewById<Switch>(switchId).setOnCheckedChangeListener(this)
        val textView: TextView? = viewInflate.findViewById<AppCompatTextView>(R.id.userHelpText)
        textView?.setOnClickListener(this)
        val textView2: TextView? = viewInflate.findViewById<AppCompatTextView>(R.id.profileActionText)
        textView2?.setOnClickListener(this)
        val textView3: TextView? = viewInflate.findViewById<AppCompatTextView>(R.id.deleteActionText)
        textView3?.setOnClickListener(this)
        val textView4: TextView? = viewInflate.findViewById<AppCompatTextView>(R.id.userDetailsText)
        textView4?.setOnClickListener(this)
        val textView5: TextView? = viewInflate.findViewById<AppCompatTextView>(R.id.userSupportText)
        textView5?.setOnClickListener(this)
        return viewInflate
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The title is set again on every resume so that it comes back when the user returns to this
     * screen.
     */
    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.title_my_account)
        UiHelper.setActivityTitleRes(getLifecycleActivity(), R.string.title_my_account)
    }

    /**
     * Uses the same cancel-then-launch pattern as sendDeleteRequest, with its own Future so the
     * two requests do not cancel each other.
     */
    fun sendSecondaryRequest() {
        cancelSecondary()
        val context = getAppContext()!!
        secondaryFuture = launchTask(StatusRequest(context), false)
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    /**
     * Both overrides do nothing; in this class, futures are cancelled only through cancelPrimary
     * and cancelSecondary.
     */
    override fun onRetryTask(taskTag: String, code: Int) {
    }

    override fun cancelPendingWork() {
    }

    override fun getScreenName(): String {
        return "account"
    }

    companion object {
        /**
         * Creates the fragment with an empty argument bundle.
         */
        fun newInstance(): Fragment {
            val bundle = Bundle()
            return AccountFragment().withArguments(bundle)
        }
    }
}
