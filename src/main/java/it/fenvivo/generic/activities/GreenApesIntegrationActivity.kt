/*
 * Links an external account to the user's profile. When no username is known, the connect button
 * fires a deep-link intent. The returning link carries the username after "?username=". onCreate
 * stores it and sets a flag, and onResumeFragments then hands it to the fragment's login request.
 * The nested fragment owns three network requests, each held in its own Future so that starting
 * one again cancels the previous run. It toggles the connect and disconnect buttons as task
 * callbacks arrive. Activity and fragment talk only through GreenApesIntegrationListener, which
 * the fragment requires its host to implement.
 */
package it.fenvivo.generic.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future
import unnamed.GreenApesIntegrationListener
import unnamed.GreenApesProfileRequest
import unnamed.ProfileRequest
import unnamed.ServiceRequest

/**
 * Schermata di collegamento dell'account GreenApes: apre l'app GreenApes tramite deep link
 * e riceve lo username nel link di ritorno.
 */
class GreenApesIntegrationActivity : BaseActivity(), GreenApesIntegrationListener {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, GreenApesIntegrationActivity::class.java))
        }
    }

    /**
     * Only assigned in onCreate, so it is null until then and on every new activity instance.
     */
    private var fragment: GreenApesFragment? = null

    private var username: String? = null
    /**
     * Set only when onCreate parsed a username from the return link. It is consumed once in
     * onResumeFragments, so the login request is deferred until the fragments are resumed rather
     * than sent from onCreate.
     */
    private var pendingTokenResume = false

    override fun getFragmentLayoutId(): Int = R.id.fragment_container
    override fun shouldShowHomeButton(): Boolean = true
    override fun getToolbar(): Toolbar? = findViewById<View>(R.id.toolbar) as? Toolbar

    /**
     * With a stored username this skips the external app and logs in directly. showIdle clears the
     * username, so after any return to idle the next click opens the external app again.
     */
    override fun onConnectRequested() {
        val usr = username

        // An empty string takes the same branch as null, so a return link with "?username=" and
        // nothing after it still reopens the external app on the next click.
        if (usr.isNullOrEmpty()) {
            val intentSgahor = Intent("com.greenapes.horizontalandroid.connect", Uri.parse("sgahor://connect/YOUR_APP_ID/?fields=username"))
            startActivity(intentSgahor)
        } else {
            fragment?.loginWithUsername(usr)
        }
    }

    override fun clearUsername() {
        username = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        val intent = intent
        if (intent != null) {
            val intentUrl = intent.dataString
            if (intentUrl != null && intentUrl.startsWith(getString(R.string.green_apes_url_scheme))) {
                // Lo username arriva come parametro del deep link di ritorno
                val usrResume = intentUrl.split("?username=").getOrNull(1)
                // Example: a link ending in "?username=alice" splits into two parts and index 1 is
                // "alice". A link without the marker yields one part, so getOrNull(1) is null and
                // nothing is stored or flagged.
                if (usrResume != null) {
                    username = usrResume
                    pendingTokenResume = true
                }
            }
        }

        if (fragment == null) {
            fragment = GreenApesFragment.newInstance() as GreenApesFragment
        }
        showFragment(fragment!!)
    }

    public override fun onResume() {
        super.onResume()
        supportActionBar?.setTitle(R.string.greenapes)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // The flag is cleared before the login starts, so a later resume of the same activity does
        // not log in again.
        if (pendingTokenResume) {
            pendingTokenResume = false
            val usrResume = username
            if (usrResume != null) fragment?.loginWithUsername(usrResume)
        }
    }

    // =====================================================================
    //  GreenApesFragment
    // =====================================================================

    class GreenApesFragment : BaseFragment(), View.OnClickListener {

        companion object {
            fun newInstance(): Fragment = GreenApesFragment()
        }

        /**
         * Holds the host activity between onAttach and onDetach; the safe calls drop callbacks
         * made while detached.
         */
        private var listener: GreenApesIntegrationListener? = null

        /**
         * Each request kind has its own Future. The matching start method cancels the old one
         * before storing the new one, so at most one request of each kind is tracked.
         */
        private var initFuture: Future<*>? = null

        private var loginFuture: Future<*>? = null

        private var secondaryFuture: Future<*>? = null

        fun loginWithUsername(username: String) {
            startLoginRequest(username)
        }

        override fun getRootLayout(): CoordinatorLayout {
            return requireView().findViewById(R.id.coordinator)
        }

        fun cancelInitRequest() {
            cancelFuture(initFuture)
        }

        fun cancelLoginRequest() {
            cancelFuture(loginFuture)
        }

        fun cancelSecondaryRequest() {
            cancelFuture(secondaryFuture)
        }

        override fun cancelPendingWork() {
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.connectButton -> {
                    listener?.onConnectRequested()
                }
                R.id.disconnectButton -> {
                    startSecondaryRequest()
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return inflater.inflate(R.layout.fragment_greenapes, container, false)
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Any host that does not implement the listener makes attaching throw, so this
            // fragment only works inside an activity like the enclosing one.
            if (context is GreenApesIntegrationListener) {
                listener = context
            } else {
                throw RuntimeException("Missing params")
            }
        }

        override fun onDetach() {
            listener = null
            super.onDetach()
        }

        override fun onResume() {
            super.onResume()
            // The profile request is sent again on every resume, replacing any run that is still
            // pending.
            startInitRequest()
        }

        override fun getScreenName(): String {
            return "greenapes"
        }

        override fun shouldCheckAppStatus(): Boolean? {
            return false
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Connect starts visible but disabled. It only becomes clickable when a task callback
            // ends in showIdle.
            requireView().findViewById<AppCompatButton>(R.id.connectButton).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.connectButton).isEnabled = false
            requireView().findViewById<AppCompatButton>(R.id.disconnectButton).visibility = View.GONE

            requireView().findViewById<AppCompatButton>(R.id.connectButton).setOnClickListener(this)
            requireView().findViewById<AppCompatButton>(R.id.disconnectButton).setOnClickListener(this)
        }

        private fun startInitRequest() {
            cancelInitRequest()

            // Without an app context nothing is started, and the field keeps the Future that was
            // just cancelled.
            val ctx = getAppContext() ?: return
            val request = ProfileRequest(ctx)
            initFuture = executeRequest(request, true)
        }

        private fun startLoginRequest(username: String) {
            cancelLoginRequest()

            val ctx = getAppContext() ?: return
            loginFuture = executeRequest(GreenApesProfileRequest(ctx, username), false)
        }

        private fun startSecondaryRequest() {
            cancelSecondaryRequest()

            val ctx = getAppContext() ?: return
            secondaryFuture = executeRequest(ServiceRequest(ctx), false)
        }

        override fun onTaskStarted(taskTag: String) {
            super.onTaskStarted(taskTag)
            // The three request tags show the loading state when they start; any other tag gets
            // only the base handling.
            when (taskTag) {
                "3eW", "dtt", "kTa" -> {
                    showLoading()
                }
            }
        }

        override fun onTaskFinished(taskTag: String, response: Response?, attempt: Int) {
            super.onTaskFinished(taskTag, response, attempt)
            // Each tag is routed to its own handleFailure variant. The variants differ only in the
            // first callback and the boolean they pass; all of them fall back to showIdle on exit
            // and close the host activity on cancel.
            when (taskTag) {
                "3eW" -> handleFailureRetryTwice(taskTag, response, attempt)
                "dtt" -> handleFailureNoRetry(taskTag, response, attempt)
                "kTa" -> handleFailureWithRetry(taskTag, response, attempt)
            }
        }

        private fun showProgress() {
            requireView().findViewById<AppCompatButton>(R.id.connectButton).isEnabled = false
            requireView().findViewById<AppCompatButton>(R.id.disconnectButton).visibility = View.VISIBLE
        }

        /**
         * Besides resetting the buttons, this clears the activity's username, so the next connect
         * click goes through the external app instead of reusing the old value.
         */
        private fun showIdle() {
            requireView().findViewById<AppCompatButton>(R.id.connectButton).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.connectButton).isEnabled = true
            requireView().findViewById<AppCompatButton>(R.id.disconnectButton).visibility = View.GONE
            listener?.clearUsername()
        }

        private fun handleFailureRetryTwice(tag: String, response: Response?, attempt: Int) {
            handleFailure(tag, response, attempt, { showProgress() }, false,
                onExit = { showIdle() },
                onCancel = { lifecycleActivity?.finish() }
            )
        }

        private fun handleFailureWithRetry(tag: String, response: Response?, attempt: Int) {
            handleFailure(tag, response, attempt, { showIdle() }, false,
                onExit = { showIdle() },
                onCancel = { lifecycleActivity?.finish() }
            )
        }

        private fun handleFailureNoRetry(tag: String, response: Response?, attempt: Int) {
            handleFailure(tag, response, attempt, {
                    // This inline callback matches showProgress: disconnect is shown and connect
                    // is disabled. This is the only variant that passes true.
                    requireView().findViewById<AppCompatButton>(R.id.disconnectButton).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.connectButton).isEnabled = false
                }, true,
                onExit = { showIdle() },
                onCancel = { lifecycleActivity?.finish() }
            )
        }

        override fun onRetryTask(taskTag: String, attempt: Int) {
            // NOP
        }

    }

}
