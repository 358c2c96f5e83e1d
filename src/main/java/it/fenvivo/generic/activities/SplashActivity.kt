/*
 * Shows a splash screen that restores the stored session and then sends the user to onboarding,
 * the main screen or login. The inner fragment does the background work: it fetches remote config
 * and then reloads the profile with a saved token, logs in again with saved credentials, or
 * reports that there is no session. Each outcome calls back into the activity through
 * SplashListener. The activity keeps the chosen navigation as a pending action and runs it only
 * after onReady marks the config as handled, so whichever of the two arrives last triggers the
 * move. A login started for result returns here, where navigation is retried with login skipping
 * allowed.
 */
package it.fenvivo.generic.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse
import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import it.fenvivo.generic.rest.response.appmanager.RegisterDeviceResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.services.FavouritesIntentService
import java.util.HashMap
import java.util.concurrent.Future
import kotlin.concurrent.thread
import org.greenrobot.eventbus.EventBus
import unnamed.Analytics
import unnamed.AppStorage
import unnamed.DeviceRegistrationRequest
import unnamed.LoginRequest
import unnamed.MapPayload
import unnamed.PushMessaging
import unnamed.RemoteConfig
import unnamed.SplashListener
import unnamed.TokenInfo
import unnamed.UiHelper
import unnamed.UserProfileRequest

/**
 * Implements SplashListener so the fragment's callbacks, which may arrive on a background thread,
 * are moved onto the UI thread before they touch the navigation state.
 */
class SplashActivity : BaseActivity(), SplashListener {

    override fun onLogout() {
        // Logout replaces any waiting navigation with the login screen shown with its logo, still
        // held back until ready.
        runOnUiThread(Runnable { scheduleLoginIfReady() })
    }

    override fun getFragmentLayoutId(): Int {
        return R.id.layout_fragment
    }

    override fun shouldShowHomeButton(): Boolean {
        return false
    }

    override fun getToolbar(): Toolbar? {
        return null
    }

    override fun onCheckNavigationCallback() {
        // Non-forced check: unless mandatory login was already seen on an earlier run, this ends
        // on the login screen once onboarding has been seen.
        runOnUiThread(Runnable { navigateIfReady(false) })
    }

    override fun onCheckNavigationWithoutForce() {
        runOnUiThread(Runnable { navigateIfReady(false) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_generic)
        // Without the box store the activity closes before any fragment is added or any extra is
        // posted.
        if (MyApplication.boxStore == null) {
            finish()
            return
        }
        // Only an intent carrying a "content" extra is forwarded. Every extra is turned into a
        // string and posted on the EventBus before the splash fragment is shown. An extra whose
        // value is null is skipped.
        if (intent != null && intent.hasExtra("content")) {
            val map = HashMap<String, String>()
            for (key in intent!!.extras!!.keySet()) {
                val value = intent!!.extras!!.get(key) ?: continue
                map[key] = value.toString()
            }
            EventBus.getDefault().postSticky(MapPayload(map))
        }
        replaceFragment(SplashFragment.createInstance(), false)
        // A favourites sync is requested on every creation, whichever screen follows.
        FavouritesIntentService.syncUnsaved(this)
    }

    override fun onReady() {
        // Called from the remote config completion listener, or straight from the fragment's
        // worker thread when no fetch task exists.
        runOnUiThread(Runnable { markReady() })
    }

    // Navigation is held back until the remote config has been fetched
    private var pendingAction: (() -> Unit)? = null
    /**
     * Set once by markReady and never reset; from then on every navigation request runs
     * immediately instead of waiting.
     */
    private var ready = false
    override fun onForceNavigationWhenReady() {
        // The saved flag matters on later launches, where it lets a non-forced check go to the
        // main screen instead of login.
        AppStorage.getInstance().markMandatoryLoginSeen()
        runOnUiThread(Runnable { navigateIfReady(true) })
    }

    override fun onForceNavigationCallback() {
        runOnUiThread(Runnable { navigateIfReady(true) })
    }

    /**
     * Synchronized together with navigateIfReady and scheduleLoginIfReady, so pendingAction is
     * read and cleared as one step; clearing it before invoking makes each action run at most
     * once.
     */
    @Synchronized
    private fun markReady() {
        ready = true
        if (pendingAction != null) {
            val action = pendingAction
            pendingAction = null
            action?.invoke()
        }
    }

    @Synchronized
    private fun navigateIfReady(allowSkipLogin: Boolean) {
        // Trace: onboarding not seen gives onboarding whatever the flag; onboarding seen,
        // allowSkipLogin false and mandatory login not seen gives startLoginActivity(false);
        // either flag true gives the main screen.
        pendingAction = {
            val storage = AppStorage.getInstance()
            if (!storage.isOnboardingSeen()) {
                startOnboardingActivity()
            } else if (allowSkipLogin || storage.isManadatoryLoginSeen()) {
                startMainActivity()
            } else {
                startLoginActivity(false)
            }
        }
        // When not ready the lambda waits; a later request overwrites it, so only the most recent
        // one runs when markReady arrives.
        if (ready) {
            val action = pendingAction
            pendingAction = null
            action?.invoke()
        }
    }

    @Synchronized
    private fun scheduleLoginIfReady() {
        pendingAction = { startLoginActivity(true) }
        if (ready) {
            val action = pendingAction
            pendingAction = null
            action?.invoke()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code from login retries navigation with skipping allowed, so a user who has
        // seen onboarding reaches the main screen.
        if (requestCode == LOGIN_REQUEST_CODE) {
            navigateIfReady(true)
        }
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // The splash is finished so back navigation does not return to it.
        finish()
    }

    private fun startLoginActivity(showLogo: Boolean) {
        // The splash is not finished here, because the login result must come back to
        // onActivityResult.
        LoginActivity.startLoginForResult(this, true, LOGIN_REQUEST_CODE, showLogo)
    }

    private fun startOnboardingActivity() {
        val intent = Intent(this, OnboardingActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Keeps one future per request type so each can be cancelled before being restarted; loading
     * records whether the session outcome is still undecided.
     */
    class SplashFragment : BaseFragment() {
        private var listener: SplashListener? = null
        private var remoteConfig: RemoteConfig? = null
        private var sheetBehavior: BottomSheetBehavior<View>? = null
        private var appDataFuture: Future<*>? = null
        private var loginFuture: Future<*>? = null
        private var activationFuture: Future<*>? = null
        /**
         * Stays true until a session outcome is reached; onStart checks it, so a restart after
         * that does not repeat the session work.
         */
        private var loading = true
        override fun getScreenName(): String
            = ""

        override fun cancelPendingWork() {
            cancelLoginRequest()
            cancelAppDataRequest()
        }

        override fun getRootLayout(): CoordinatorLayout
            = view!!.findViewById(R.id.coordinator_splash)

        private fun cancelActivationRequest() {
            cancelFuture(activationFuture)
        }

        private fun cancelLoginRequest() {
            cancelFuture(loginFuture)
        }

        private fun cancelAppDataRequest() {
            cancelFuture(appDataFuture)
        }

        override fun shouldCheckAppStatus(): Boolean? {
            return false
        }

        override fun shouldKeepAlive(): Boolean {
            return false
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // The host must implement SplashListener, otherwise attaching throws.
            if (context is SplashListener) {
                listener = context
            } else {
                throw RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener"
                )
            }
        }

        override fun onDetach() {
            super.onDetach()
            // Callbacks use null checks, so results arriving after detach reach no listener.
            listener = null
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            remoteConfig = RemoteConfig.getInstance()
            // Fetch timeout of 3600 seconds and a minimum fetch interval of 43200 seconds, the
            // same interval passed to fetch in checkRemoteConfig.
            val configSettings = org.xms.f.remoteconfig.ExtensionRemoteConfigSettings.Builder().setFetchTimeoutInSeconds(3600).setMinimumFetchIntervalInSeconds(43200).build()
            remoteConfig?.setConfigSettings(configSettings)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_splash, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val bottomSheet = requireView().findViewById<LinearLayout>(R.id.splash_bottom_sheet)
            // The peek height depends on the measured parent height, so it is computed after a
            // layout pass instead of in onViewCreated directly.
            bottomSheet.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val sheet = this@SplashFragment.view?.findViewById<LinearLayout>(R.id.splash_bottom_sheet)
                    if (sheet != null) {
                        val observer = sheet.viewTreeObserver
                        // Removed on the first call, so the sheet is configured once.
                        observer?.removeOnGlobalLayoutListener(this)
                    }
                    val root = this@SplashFragment.view?.findViewById<CoordinatorLayout>(R.id.coordinator_splash)
                    // A missing root gives a height of 0, which makes the peek height 0.
                    val parentHeight = root?.measuredHeight ?: 0
                    val defaultPeekHeight = resources.getDimensionPixelSize(
                        R.dimen.bottom_sheet_peek_height
                    )
                    // Worked example: a 2000 px parent gives 1100, so a smaller default dimension
                    // wins; a 500 px parent gives 275, which is used whenever it is below the
                    // default.
                    val desiredPeekHeight = (parentHeight * 0.55).toInt()
                    val peekHeight = if (desiredPeekHeight < defaultPeekHeight) {
                        desiredPeekHeight
                    } else {
                        defaultPeekHeight
                    }
                    sheetBehavior =
                        BottomSheetBehavior.from(requireView().findViewById<View>(R.id.splash_bottom_sheet))
                    sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                    // The sheet starts collapsed at the peek height but may also be hidden.
                    sheetBehavior!!.isHideable = true
                    sheetBehavior!!.skipCollapsed = false
                    sheetBehavior!!.peekHeight = peekHeight
                }
            })
        }

        override fun onResume() {
            super.onResume()
            UiHelper.setScreenName(lifecycleActivity, "")
        }

        private fun loginWithCredentials(mail: String, pwd: String) {
            cancelLoginRequest()
            // Cancelling first keeps only one login in flight; onTaskFinished passes the result
            // for this request's tag to handleConvertAccount, and onRetryTask reruns this method
            // for the same tag.
            loginFuture = startTask(LoginRequest(mail, pwd, appContext!!), false)
        }

        private fun checkRemoteConfig() {
            // On completion the fetched values are activated only on success, but the config
            // string is saved either way and readiness is signalled in both cases.
            val task = remoteConfig?.fetch(43200)?.addOnCompleteListener { result ->
                if (result.isSuccessful) {
                    remoteConfig?.activate()
                }
                val storage = AppStorage.getInstance()
                storage.saveTeseoConfigs(remoteConfig?.getString("teseo_configs"))
                if (listener != null) {
                    listener?.onReady()
                }
            }
            // With no remote config there is no task, so readiness is signalled at once and
            // navigation is not held forever.
            if(task==null){
                listener?.onReady()
            }
        }

        private fun fetchAppData() {
            cancelAppDataRequest()
            // Its result goes to handleProfileResponse, and onRetryTask reruns this method for the
            // same tag.
            appDataFuture = startTask(UserProfileRequest(appContext!!), false)
        }

        private fun activateAccount(token: String, type: String) {
            cancelActivationRequest()
            // Its result goes to handleRegisterDevice, which navigates whatever the outcome.
            activationFuture =
                startTask(DeviceRegistrationRequest(token, type, appContext!!), true)
        }

        override fun onStart() {
            super.onStart()
            val deviceId = AppStorage.getInstance().anonymousId
            // The anonymous id is used as a topic only when it is non-empty.
            if (deviceId.length > 0) {
                PushMessaging.getInstance(appContext!!).subscribeToTopic(deviceId)
            }
            PushMessaging.getInstance(appContext!!).subscribeToTopic("Android.Teseo_ATPN")
            // Remote config and the stored session are checked off the main thread
            thread {
                // This only starts the fetch; its listener signals readiness later, so the session
                // work below runs alongside it.
                checkRemoteConfig()
                if (loading) {
                    val storage = AppStorage.getInstance()
                    // Order of preference: a saved token reloads the profile, saved credentials
                    // log in again, and with neither the non-forced check runs.
                    if (storage.getToken() != null) {
                        fetchAppData()
                    } else if (storage.hasCredentials()) {
                        val credentials = storage.authenticationCredentials
                        loginWithCredentials(credentials.first, credentials.second)
                    } else {
                        loading = false
                        listener?.onCheckNavigationCallback()
                    }
                }
            }
        }

        /**
         * Each retry reruns the request behind its tag; other tags are ignored.
         */
        override fun onRetryTask(taskTag: String, code: Int) {
            when (taskTag) {
                "X52cO0ct" -> {
                    val credentials = AppStorage.getInstance().authenticationCredentials
                    loginWithCredentials(credentials.first, credentials.second)
                }
                "fda0052" -> fetchAppData()
            }
        }

        override fun onTaskStarted(taskTag: String) {
            super.onTaskStarted(taskTag)
            when (taskTag) {
                "X52cO0ct", "fda0052" -> {
                }
            }
        }

        override fun onTaskFinished(taskTag: String, response: Response?, code: Int) {
            super.onTaskFinished(taskTag, response, code)
            when (taskTag) {
                "j09HwS8" -> handleRegisterDevice(taskTag, response)
                "fda0052" -> handleProfileResponse(taskTag, response)
                "X52cO0ct" -> handleConvertAccount(taskTag, response)
            }
        }

        private fun handleConvertAccount(taskTag: String, response: Response?) {
            if (response != null && response.isSuccess) {
                // Success saves token and user and clears the stored credentials, so later
                // launches take the token branch in onStart; failure falls back to the non-forced
                // check.
                val convertAccountResponse = response as ConvertAccountResponse
                val storage = AppStorage.getInstance()
                storage.saveToken(convertAccountResponse)
                storage.saveUser(convertAccountResponse.user!!)
                storage.clearAuthentication()
                loading = false
                listener?.onForceNavigationWhenReady()
            } else {
                loading = false
                listener?.onCheckNavigationWithoutForce()
            }
        }

        private fun handleProfileResponse(taskTag: String, response: Response?) {
            loading = false
            if (response != null) {
                if (response.isSuccess) {
                    val profileResponse = response as ProfileResponse
                    val storage = AppStorage.getInstance()
                    storage.saveUser(profileResponse.data!!)
                    // Registration runs only when push is enabled and a saved token state is not
                    // yet registered; every other success path navigates with force at once.
                    if (storage.hasPushNotifications) {
                        val deviceToken = storage.getFirebaseTokenState()
                        if (deviceToken != null) {
                            if (!deviceToken.registered) {
                                activateAccount(deviceToken.token, Analytics.getDeviceName())
                            } else {
                                if (listener != null) {
                                    listener!!.onForceNavigationCallback()
                                }
                            }
                            return
                        }
                    }
                    if (listener != null) {
                        listener!!.onForceNavigationCallback()
                    }
                    return
                } else if (response.isUnauthorized) {
                    loading = false
                    logout()
                    return
                }
            }
            // Null responses and failures other than unauthorized end here, and no navigation
            // callback fires on this path.
            showError(true, taskTag)
        }

        /**
         * Both outcomes navigate with force; only success stores the token state as registered, so
         * later launches skip registration.
         */
        private fun handleRegisterDevice(taskTag: String?, response: Response?) {
            if (response != null && response.isSuccess) {
                val registerResponse = response as RegisterDeviceResponse
                val storage = AppStorage.getInstance()
                storage.saveFirebaseTokenState(TokenInfo(registerResponse.registrationId!!, true))
                if (listener != null) {
                    listener!!.onForceNavigationCallback()
                }
            } else {
                if (listener != null) {
                    listener!!.onForceNavigationCallback()
                }
            }
        }

        companion object {
            /**
             * The fragment is created with an empty argument bundle.
             */
            fun createInstance(): Fragment {
                val bundle = Bundle()
                val f = SplashFragment()
                return f.withArguments(bundle)
            }
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to tell the login result apart from other results.
         */
        private const val LOGIN_REQUEST_CODE = 500
    }
}
