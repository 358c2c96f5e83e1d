/*
 * Shows one reward and lets the user redeem it. The reward travels as JSON in the fragment
 * arguments from newInstance to onCreate, and onCreateView binds the view from it. A click on the
 * redeem button asks for confirmation before redeem launches a single non-retryable request.
 * Base-class task callbacks, matched by tag, show loading on start and route the result to
 * handleRedeemResponse, which reports success to the host through RewardListener.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

/**
 * A simple [Fragment] subclass.
 */
internal class RewardFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set in onCreate from the arguments; every later method reads it, so nothing may use it
     * before onCreate.
     */
    private lateinit var reward: Reward
    /**
     * Non-null only between onAttach and onDetach, so a result arriving outside that window
     * notifies no one.
     */
    private var listener: RewardListener? = null

    /**
     * Future of the running redeem request, kept so that a new redeem or cancelRedeemTask can
     * cancel it first.
     */
    private var redeemTask: Future<*>? = null

    internal interface RewardListener {
        fun onRewardRedeemed(messageText: String, imageUrl: String)
    }

    companion object {
        fun newInstance(reward: Reward): Fragment {
            val fragment = RewardFragment()
            val b = Bundle()
            b.putString("key_reward", toJson(reward))
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Looks up the coordinator inside the inflated view, so it is only valid after onCreateView.
     */
    override fun getRootLayout(): CoordinatorLayout {
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun getScreenName(): String{
        return "Premio"
    }

    override fun onTaskFinished(taskTag: String, response: Response?, duration: Int) {
        super.onTaskFinished(taskTag, response, duration)

        // Only results carrying this tag are treated as redeem results; other tasks get just the
        // base handling.
        if (taskTag == "8PX9dIV") {
            handleRedeemResponse(response)
        }
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)

        if (taskTag == "8PX9dIV")
            showLoading()
    }

    override fun onRetryTask(taskTag: String, attempt: Int) { }

    override fun cancelPendingWork() { }

    fun cancelRedeemTask() {
        cancelFuture(redeemTask)
    }

    fun handleRedeemResponse(response: Response?) {
        try {
            // Branches in order. No response, or a failure that is neither unauthorized nor
            // carries a message, counts as a connection error. Success notifies the host,
            // unauthorized logs out, and a remaining failure must have a message, which is shown.
            // The finally block clears loading on every path, even if a cast throws.
            if (response == null || !response.isSuccess && !response.isUnauthorized() && !response.hasErrorMessage()) {
                showConnectionError(false)
            } else if (response.isSuccess) {
                // A successful reply is expected to be a DataMessageResponse. Its message text
                // goes to the host with the reward image URL, or an empty string when there is
                // none.
                val dataResponse = response as DataMessageResponse
                listener?.onRewardRedeemed(dataResponse.getMessageText()!!, reward.imageUrl ?: "")
            } else if (response.isUnauthorized()) {
                logout()
            } else {
                // business error
                if (isAdded)
                    UiHelper.showCancelableMessageDialog(getAttachedContext()!!, response.errorMessage!!, false)
            }
        } finally {
            hideLoading()
        }
    }

    fun redeem() {
        // Cancelling first means repeated confirmations never leave two redeem requests running.
        cancelRedeemTask()

        redeemTask = launchTask(RewardRequest(reward.id!!.toString(), getAttachedContext()!!), isRetryable = false)
    }

    override fun shouldCheckAppStatus(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must implement RewardListener; any other context fails at attach time.
        if (context is RewardListener)
            listener = context
        else
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.redeemButton) {
            val builder = AlertDialog.Builder(context!!)
                    .setTitle(reward.title)
                    .setMessage(getString(R.string.app_dialog_redeem_reward, reward.title, reward.costText))
                    .setCancelable(false)
                    .setNegativeButton(R.string.app_cancel, null)
                    .setPositiveButton(R.string.app_ok) { _, _ -> redeem() }
            if (isAdded)
                builder.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments must hold the JSON written by newInstance; without it there is nothing to
        // show, so the fragment throws.
        if (arguments?.containsKey("key_reward") == true)
            reward = fromJson(
                    arguments!!.getString("key_reward")!!, Reward::class.java)
        else
            throw RuntimeException("Missing parameter")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_reward, container, false)

        view.findViewById<AppCompatTextView>(R.id.title).isSelected = true  // Needed to start scrolling
        view.findViewById<AppCompatTextView>(R.id.title).text = reward.title
        view.findViewById<AppCompatButton>(R.id.redeemButton).text = getString(R.string.app_redeem_reward, reward.costText)
        view.findViewById<AppCompatTextView>(R.id.description).text = reward.description
        // A null quantity is shown as zero and also selects the plural form for zero.
        view.findViewById<AppCompatTextView>(R.id.availableAmount).text = resources.getQuantityString(R.plurals.app_reward_available_amount, reward.quantity ?: 0, reward.quantity ?: 0)
        view.findViewById<AppCompatTextView>(R.id.terms).text = HtmlCompat.fromHtml(
                getString(R.string.app_reward_terms, reward.termsText),
                63)
        view.findViewById<AppCompatTextView>(R.id.terms).movementMethod = LinkMovementMethod()
        // Only an explicit true enables redeeming; null counts as not redeemable.
        view.findViewById<AppCompatButton>(R.id.redeemButton).isEnabled = reward.redeemable == true

        // The image is loaded only for a non-empty URL; otherwise the layout's own image stays.
        if (reward.imageUrl?.isNotEmpty() == true) {
            Picasso.with(getAttachedContext()).load(reward.imageUrl).into(view.findViewById<AppCompatImageView>(R.id.image))
        }

        view.findViewById<AppCompatButton>(R.id.redeemButton).setOnClickListener(this)

        return view
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

}
