/*
 * Runs the ticket-transfer intro screen. The fragment rebuilds a Ticket2 from its JSON argument
 * and asks for an email in the qr_code field. It sends the trimmed email and the ticket to the
 * hosting Context through TransferTicketListener. The submit button is enabled only while the
 * field holds a valid email. A TextWatcher added in onResume and removed in onPause keeps the
 * button in step with the field. Pressing done on the keyboard confirms only a valid email, while
 * a button click sends the trimmed field text.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.fragments.base.BaseFragment

class TransferTicketIntroFragment : BaseFragment(), View.OnClickListener {

    interface TransferTicketListener {
        fun onTransferConfirmed(transferCredentials: String, purchase: Ticket2)
    }

    private var listener: TransferTicketListener? = null
    private lateinit var purchase: Ticket2

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host Context must implement TransferTicketListener, otherwise attaching fails at
        // once with a RuntimeException.
        listener = context as? TransferTicketListener
            ?: throw RuntimeException(
               "$context must implement OnTransferTicketIntroFragmentInteractionListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The purchase must arrive as JSON under ARG_PURCHASE, as newInstance stores it; without
        // it the fragment throws here rather than run with purchase uninitialised.
        if (hasArguments(ARG_PURCHASE)) {
            requireArguments().getString(ARG_PURCHASE)!!.apply {
                purchase = fromJson(this, Ticket2::class.java)
            }
        } else {
            throw RuntimeException("Missing parameter!!")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.transfer_ticket_intro_screen, container, false)
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return false
    }

    /**
     * Looks the coordinator up on each call, and requireView throws if it is called before the
     * view exists or after it is destroyed.
     */
    override fun getRootLayout(): CoordinatorLayout
        = requireView().findViewById(R.id.coordinator)

    override fun onRetryTask(taskTag: String, attempt: Int) {
    }

    override fun cancelPendingWork() {
    }

    override fun getScreenName(): String {
        return SCREEN_NAME
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills the description by putting the app name into the transfer_ticket_overview string.
        requireView().findViewById<AppCompatTextView>(R.id.description).text =
                getString(R.string.transfer_ticket_overview,
                    getString(R.string.app_name))
        requireView().findViewById<AppCompatButton>(R.id.submit_btn).setOnClickListener(this)
        requireView().findViewById<AppCompatEditText>(R.id.qr_code).apply {
            // Submits the entered code when the keyboard's "done" action is pressed
            setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        // Reads the field again and forwards the trimmed text only if it is a
                        // valid email. Done is consumed (true) either way, so an invalid entry
                        // simply stays on screen.
                        requireView().findViewById<AppCompatEditText>(R.id.qr_code).text?.takeIf { text ->
                            text.let(EmailValidator::isValidEmail)
                        }?.let { text ->
                            listener?.onTransferConfirmed(text.toString().trim(), purchase)
                        }
                        true
                    }
                    else -> false
                }
            }
        }
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.submit_btn) {
            // No validation here: the button can only be clicked while updateSubmitButton has
            // judged the text a valid email, and nothing is sent when no listener is attached.
            listener?.apply {
                requireView().findViewById<AppCompatEditText>(R.id.qr_code).text.toString()
                    .trim().let { text ->
                    onTransferConfirmed(text, purchase)
                }
            }
        }
    }

    override fun onDetach() {
        // Cleared so the fragment stops holding the host once detached.
        listener = null
        super.onDetach()
    }

    override fun onPause() {
        // Pairs with the add in onResume, so the watcher is attached only while the fragment is
        // resumed and is never added twice.
        requireView().findViewById<AppCompatEditText>(R.id.qr_code)
                .removeTextChangedListener(textWatcher)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<AppCompatEditText>(R.id.qr_code)
                .addTextChangedListener(textWatcher)
        // Runs once on resume because the watcher only fires on later edits; this matches the
        // button to text already in the field.
        updateSubmitButton()
    }

    private val textWatcher: TextWatcher =
            object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?,
                                               start: Int,
                                               count: Int,
                                               after: Int) {
                }

                override fun onTextChanged(s: CharSequence?,
                                           start: Int,
                                           before: Int,
                                           count: Int) {
                    // Passes the new text directly, so the check does not read the field again.
                    updateSubmitButton(s)
                }
            }

    /**
     * With no argument it reads the qr_code field, using an empty string if the text is null. The
     * button is enabled only when the result passes EmailValidator.isValidEmail, so an empty field
     * leaves it disabled.
     */
    private fun updateSubmitButton(text: CharSequence? = null) {
        requireView().findViewById<AppCompatButton>(R.id.submit_btn).isEnabled =
                (text ?: requireView().findViewById<AppCompatEditText>(R.id.qr_code).text
                    ?: "").let(EmailValidator::isValidEmail)
    }

    companion object {

        private const val SCREEN_NAME: String = "transfer_ticket_intro"
        private const val ARG_PURCHASE: String = "param.purchase"

        /**
         * Stores the purchase as JSON in the arguments Bundle for onCreate to parse back. Creating
         * the fragment without these arguments makes onCreate throw.
         */
        fun newInstance(purchase: Ticket2): Fragment
                = TransferTicketIntroFragment().withArguments(Bundle().apply {
                    putString(ARG_PURCHASE, toJson(purchase))
                })
    }
}
