/*
 * Shows the welcome buttons and routes their clicks to the host activity through WelcomeListener.
 * The skip flag is stored in the arguments by newInstance and read in onCreate, where
 * requireArguments throws if the fragment was built without arguments; onCreateView then shows or
 * hides the skip button from that flag. The listener is bound in onAttach and cleared in onDetach,
 * so clicks after detach reach no one.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment

/**
 * Welcome screen of the login flow: sign in, or skip when the caller allows it. The host must
 * implement WelcomeListener, or onAttach throws.
 */
class WelcomeFragment : BaseFragment(), View.OnClickListener {

    private var allowSkip = false
    private var listener: WelcomeListener? = null

    override fun getScreenName(): String = "benvenuto"

    /**
     * Returns null before the view exists or when the layout has no coordinator.
     */
    override fun getRootLayout(): CoordinatorLayout? = view?.findViewById(R.id.coordinator)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Checking here makes a host without the interface fail at attach time, not at the first
        // click.
        if (context is WelcomeListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement WelcomeListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allowSkip = requireArguments().getBoolean(KEY_ALLOW_SKIP, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_welcome, container, false)
        view.findViewById<AppCompatButton>(R.id.welcome_login_button).setOnClickListener(this)
        val skip = view.findViewById<AppCompatButton>(R.id.welcome_skip_button)
        // Skipping is offered only when the caller allows leaving without a session.
        skip.visibility = if (allowSkip) View.VISIBLE else View.GONE
        // The listener is set even when the button is hidden; a GONE view receives no clicks.
        skip.setOnClickListener(this)
        return view
    }

    override fun onResume() {
        super.onResume()
        // The title is set on every resume rather than once, so returning to this screen restores
        // it.
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.title_login)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onClick(v: View?) {
        // Clicks from any other view match neither branch and are ignored.
        when (v?.id) {
            R.id.welcome_login_button -> listener?.onLogin()
            R.id.welcome_skip_button -> listener?.onCancel()
        }
    }

    /**
     * The login activity: onLogin opens the sign-in form and onCancel leaves without a session.
     * onContinue and onLoginError are the activity's entries back to this screen and to the form.
     */
    interface WelcomeListener {
        fun onLogin()

        fun onCancel()

        fun onContinue()

        fun onLoginError(message: String)
    }

    companion object {
        private const val KEY_ALLOW_SKIP = "key_allow_skip"

        fun newInstance(allowSkip: Boolean): Fragment {
            val args = Bundle()
            args.putBoolean(KEY_ALLOW_SKIP, allowSkip)
            return WelcomeFragment().withArguments(args)
        }
    }
}
