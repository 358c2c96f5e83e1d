/*
 * Gives fragments one lifecycle-aware base for background work, location and messages. launchTask
 * stamps each task with this fragment's random owner id before submitting it. taskReceiver,
 * registered from onCreate to onDestroy, filters the task broadcasts by owner and routes them to
 * onTaskStarted and onTaskFinished, holding them while the fragment is stopped. Location
 * broadcasts arrive through a second receiver registered only between onResume and onPause; they
 * update lastLocation and reach any map that activated the fragment as its location source. Errors
 * appear as snackbars, a one-off toast, or a handleFailure dialog whose retry leads back to
 * onRetryTask.
 */
package it.fenvivo.generic.fragments.base

import android.app.Application
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.LoginActivity
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.activities.base.VeryBaseActivity
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future
import unnamed.ActivatableLocationSource
import unnamed.ConnectivityChecker
import unnamed.LocalBroadcastTask
import unnamed.PermissionChecker
import unnamed.ThreadPoolHolder
import unnamed.UiHelper

/**
 * Base of the app's fragments: keeps the attached and application contexts, runs LocalBroadcastTasks
 * on the shared executor and relays their started/finished broadcasts to onTaskStarted/onTaskFinished
 * while started (those that come while stopped wait for onStart), relays location broadcasts while resumed, and shows loading, error snackbars and the screen name.
 */
abstract class BaseFragment : Fragment(), ActivatableLocationSource {

    /** Base of the listeners that hosts of these fragments implement. */
    interface FragmentListener {
        fun onLogout()
    }

    /**
     * Set in onAttach and cleared in onDetach; the UI helpers return early when it is null.
     */
    private var hostContext: Context? = null
    /**
     * Never cleared, so it stays set after detach; the !! uses in onCreate and later rely on
     * onAttach running before onCreate.
     */
    private var applicationCtx: Context? = null
    /**
     * The single wait dialog; showLoading reuses it while it is showing.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * Last snackbar shown; onStop dismisses it.
     */
    var snackbar: Snackbar? = null

    /** Set when the user asks for a reload: the next error is shown once as a toast instead of a snackbar. */
    var pendingErrorToast = false

    /** Last location received (location updates or the location broadcast); null until one arrives. */
    var lastLocation: Location? = null
        private set

    val lastLastLocation: Location?
        get() = lastLocation

    /**
     * Listener of the map that called activate; null again after deactivate.
     */
    private var locationSourceListener: ActivatableLocationSource.OnLocationChangedListener? = null

    /** Names this fragment as the owner of the tasks it launches. */
    private val taskOwner = java.util.UUID.randomUUID().toString()

    /** Context of the host while attached, null otherwise. */
    val attachedContext: Context?
        @JvmName("attachedContextValue") get() = hostContext

    fun getAttachedContext(): Context? = hostContext

    /** Application context, kept from the first attach. */
    val appContext: Context?
        @JvmName("appContextValue") get() = applicationCtx

    fun getAppContext(): Context? = applicationCtx

    /** Host activity while attached. */
    val lifecycleActivity: FragmentActivity?
        @JvmName("lifecycleActivityValue") get() = activity

    fun getLifecycleActivity(): FragmentActivity? = activity

    /** Same as attachedContext. */
    val fragmentContext: Context?
        get() = hostContext

    /** Same as getAttachedContext(). */
    fun getHostContext(): Context? = hostContext

    /** Same as appContext. */
    val applicationContext: Context?
        get() = applicationCtx

    /**
     * Throws while detached, for example in a callback that runs after onDetach.
     */
    fun requireAttachedContext(): Context =
        hostContext ?: throw IllegalStateException("Fragment $this is not attached to a context")

    /**
     * Throws only before the first attach, because applicationCtx is never reset.
     */
    fun requireAppContext(): Context =
        applicationCtx ?: throw IllegalStateException("Fragment $this has not been attached yet")

    fun isFragmentAdded(): Boolean = isAdded

    val application: Application?
        get() = activity?.application

    val baseActivity: BaseActivity?
        get() = activity as? BaseActivity

    val actionBar: ActionBar?
        get() = (activity as? AppCompatActivity)?.supportActionBar

    /** Session check of the host activity; false without a BaseActivity host. */
    val isSessionValid: Boolean
        get() = baseActivity?.isSessionValid() ?: false

    /** True while the fragment is added and at least started, so UI changes are safe. */
    val isAddedAndStarted: Boolean
        @JvmName("isAddedAndStartedValue") get() = isAdded && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun isAddedAndStarted(): Boolean = isAddedAndStarted

    /** True: the fragment needs location updates while resumed (the host asks for them). */
    open fun shouldRequestLocation(): Boolean? = null

    /** Name logged as screen view on resume; empty or null logs nothing. */
    open fun getScreenName(): String? = null

    /** Coordinator the snackbars are shown in; without one they go on the fragment's view. */
    open fun getRootLayout(): CoordinatorLayout? = null

    /**
     * Whether the fragment checks the app's connection status when resumed and warns when offline;
     * null or true check, false skips (screens that run their own start-up checks).
     */
    open fun shouldCheckAppStatus(): Boolean? = null

    /** When false, pending work is cancelled as soon as the fragment stops. */
    open fun shouldKeepAlive(): Boolean = true

    /** Cancels the fragment's running tasks; called when it is destroyed (or stopped, see shouldKeepAlive). */
    open fun cancelPendingWork() {
    }

    /** Called by the retry action of the error snackbars. */
    open fun onRetryTask(taskTag: String, page: Int) {
    }

    open fun onTaskStarted(taskTag: String) {
    }

    open fun onTaskFinished(taskTag: String, response: Response?, page: Int) {
    }

    /** Each fix from the host; it also goes to the map that activated this fragment as location source. */
    open fun onLocationChanged(location: Location) {
        // Stored first, so a later activate can hand this location to a map at once.
        lastLocation = location
        locationSourceListener?.onLocationChanged(location)
    }

    open fun onLocationPermissionGranted() {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostContext = context
        // Kept after detach, since onDetach clears only hostContext.
        applicationCtx = context.applicationContext
    }

    override fun onDetach() {
        hostContext = null
        super.onDetach()
    }

    /** Tasks may outlive onStop (see shouldKeepAlive), so their broadcasts are received until onDestroy. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on the application context and unregistered in onDestroy, so each create is
        // paired with one unregister.
        LocalBroadcastManager.getInstance(applicationCtx!!).registerReceiver(taskReceiver, IntentFilter().apply {
            addAction("action_task_started")
            addAction("action_task_finished")
        })
    }

    /** Task broadcasts that came while the fragment was stopped, delivered once it has started again; null before its first start. */
    private var heldTaskBroadcasts: ArrayList<Intent>? = null

    override fun onStart() {
        super.onStart()
        // held is null on the first start, so nothing is delivered then; on later starts the
        // intents gathered while stopped are taken and a fresh empty list starts collecting.
        val held = heldTaskBroadcasts
        heldTaskBroadcasts = ArrayList()
        // Posted to the main looper so delivery runs after onStart returns, when the lifecycle
        // state is STARTED; called directly, the receiver would still see the fragment as not
        // started and hold every intent again. Intents are delivered in the order they arrived.
        if (!held.isNullOrEmpty()) Handler(Looper.getMainLooper()).post { held.forEach { taskReceiver.onReceive(applicationCtx, it) } }
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause, so location broadcasts reach only a
        // resumed fragment.
        val manager = LocalBroadcastManager.getInstance(applicationCtx!!)
        manager.registerReceiver(locationReceiver, IntentFilter().apply {
            addAction("action_location_update")
            addAction("action_location_permissions_obtained")
        })
        val name = getScreenName()
        if (!name.isNullOrEmpty()) {
            (activity as? VeryBaseActivity)?.logScreenView(name)
        }
        // Only fills a missing location from the host; a location the fragment already has is not
        // replaced by the activity's.
        if (lastLocation == null) {
            baseActivity?.lastLocation?.let { lastLocation = it }
        }
        // Compared with true because the default returns null, which means no request.
        if (shouldRequestLocation() == true) {
            requestLocationUpdates()
        }
        // Here null counts as true, unlike shouldRequestLocation; offline, a non-retryable
        // snackbar with an empty tag is shown.
        if (shouldCheckAppStatus() != false && !ConnectivityChecker.isConnected(applicationCtx!!)) {
            showMessage(R.string.no_connection, false, "", 1)
        }
    }

    override fun onPause() {
        val manager = LocalBroadcastManager.getInstance(applicationCtx!!)
        // Location broadcasts sent while paused are lost; onResume only copies the host's last
        // location when the fragment has none.
        manager.unregisterReceiver(locationReceiver)
        super.onPause()
    }

    override fun onStop() {
        // Wait dialog and snackbar are closed on every stop, so a retryable snackbar's retry
        // action goes with it.
        hideLoading()
        snackbar?.dismiss()
        if (!shouldKeepAlive()) {
            cancelPendingWork()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // The task receiver is unregistered before work is cancelled, so no finished broadcast
        // reaches the destroyed fragment.
        LocalBroadcastManager.getInstance(applicationCtx!!).unregisterReceiver(taskReceiver)
        cancelPendingWork()
        super.onDestroy()
    }

    /** View lookup in the fragment's view; null before the view exists. */
    fun <T : View> findViewById(id: Int): T? = view?.findViewById(id)

    /**
     * Returns this so creation and arguments chain in one expression.
     */
    fun withArguments(args: Bundle): BaseFragment {
        arguments = args
        return this
    }

    /** True when the arguments hold every key. */
    fun hasArguments(vararg keys: String): Boolean {
        // Without an arguments bundle every key counts as missing; with a bundle and no keys the
        // answer is true, as all() on an empty array is true.
        val args = arguments ?: return false
        return keys.all { args.containsKey(it) }
    }

    /** Swaps the host's fragment; does nothing when the host is not a BaseActivity. */
    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean = true, backStackName: String? = null) {
        baseActivity?.replaceFragment(fragment, addToBackStack, backStackName)
    }

    /** Logs an analytics event through the host activity. */
    fun logEvent(eventName: String, eventBundle: Bundle? = null) {
        (activity as? VeryBaseActivity)?.logEvent(eventName, eventBundle)
    }

    fun trackEvent(eventName: String) = logEvent(eventName)

    /**
     * False while detached.
     */
    fun hasLocationPermission(): Boolean = hostContext?.let { PermissionChecker.hasLocationPermission(it) } ?: false

    /** True when GPS or network location is switched on. */
    val isLocationEnabled: Boolean
        get() {
            // False before the first attach or when no LocationManager is returned.
            val manager = applicationCtx?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

    /** True while the host has asked for updates and no location has arrived yet. */
    fun isWaitingForLocation(): Boolean = baseActivity?.isWaitingForLocation() ?: false

    /** Asks the host activity for location updates (and for the permission if missing). */
    fun requestLocationUpdates() {
        baseActivity?.requestLocationUpdates()
    }

    /** The map activates the fragment as its location source; updates start if permitted. */
    override fun activate(listener: ActivatableLocationSource.OnLocationChangedListener?) {
        locationSourceListener = listener
        // A location already held goes to the map at once instead of waiting for the next update.
        lastLocation?.let { listener?.onLocationChanged(it) }
        // Without permission no updates are requested here; the map then gets only locations that
        // arrive through onLocationChanged.
        if (hasLocationPermission()) {
            requestLocationUpdates()
        }
    }

    override fun deactivate() {
        locationSourceListener = null
    }

    fun setTitleRes(titleRes: Int) {
        UiHelper.setActivityTitleRes(activity, titleRes)
    }

    /** Logs out through the host activity. */
    fun logout() {
        baseActivity?.onLogout()
    }

    /** Opens the login; the host gets the result under BaseActivity.REQUEST_LOGIN. */
    fun requestLogin() {
        activity?.let { LoginActivity.startLoginForResult(it, true, BaseActivity.REQUEST_LOGIN) }
    }

    /** A finished future is left alone; a running one is interrupted. */
    fun cancelFuture(future: Future<*>?) {
        future?.apply {
            // A null future does nothing; cancel(true) interrupts the thread running the task.
            if (isDone) return
            cancel(true)
        }
    }

    /**
     * Runs the task on the shared executor when the device is connected; otherwise calls
     * onNoConnection(taskTag, isRetryable) or, without it, shows the no-connection snackbar (with a
     * retry action when isRetryable), and returns null.
     */
    fun launchTask(
        task: LocalBroadcastTask,
        isRetryable: Boolean = false,
        onNoConnection: ((String, Boolean) -> Unit)? = null
    ): Future<*>? {
        return if (ConnectivityChecker.isConnected(applicationCtx!!)) {
            // The owner id is set before submit, so it is in place for any broadcast the task
            // sends.
            task.owner = taskOwner
            ThreadPoolHolder.getExecutor().submit(task)
        } else {
            // A given callback replaces the default snackbar.
            if (onNoConnection != null) onNoConnection(task.getTaskTag(), isRetryable)
            else showMessage(R.string.no_connection, isRetryable, task.getTaskTag(), 1)
            // A null result makes a later cancelFuture on it a no-op.
            null
        }
    }

    fun startTask(task: LocalBroadcastTask, isRetryable: Boolean = false) = launchTask(task, isRetryable)

    fun executeRequest(task: LocalBroadcastTask, isRetryable: Boolean = false) = launchTask(task, isRetryable)

    fun launchRequest(task: LocalBroadcastTask, isRetryable: Boolean = false) = launchTask(task, isRetryable)

    fun runTask(task: LocalBroadcastTask, isRetryable: Boolean = false) = launchTask(task, isRetryable)

    /** Builds the task only when it is launched. */
    fun startTaskLazy(unit: () -> LocalBroadcastTask, isRetryable: Boolean = false) = launchTask(unit(), isRetryable)

    /**
     * page defaults to 1, so a retry from this snackbar without a page asks for the first page.
     */
    fun showConnectionError(isRetryable: Boolean, taskTag: String = "", page: Int = 1) {
        showMessage(R.string.connection_error, isRetryable, taskTag, page)
    }

    fun showGenericError(isRetryable: Boolean, taskTag: String = "", page: Int = 1) {
        showMessage(R.string.error_default, isRetryable, taskTag, page)
    }

    fun showTaskError(isRetryable: Boolean, taskTag: String = "", page: Int = 1) = showGenericError(isRetryable, taskTag, page)

    fun showError(isRetryable: Boolean, taskTag: String = "", page: Int = 1) = showGenericError(isRetryable, taskTag, page)

    /** Same as showConnectionError. */
    fun invalidateProgressDialog(isRetryable: Boolean, taskTag: String = "", page: Int = 1) =
        showConnectionError(isRetryable, taskTag, page)

    /**
     * Settles a finished task: success runs onSuccess; an unauthorized answer runs onExit and logs
     * out; any other failure shows the error in a dialog whose retry button (unless noRetry) calls
     * onRetryTask(taskTag, attempt + 1) and whose cancel button runs onCancel, while with noRetry it
     * only offers OK, which runs onExit.
     */
    fun handleFailure(
        taskTag: String,
        response: Response?,
        attempt: Int,
        onSuccess: () -> Unit,
        noRetry: Boolean,
        onExit: () -> Unit,
        onCancel: () -> Unit
    ) {
        // Hidden before any branch, the success path included.
        hideLoading()
        if (response != null && response.isSuccess) {
            onSuccess()
            return
        }
        // Unauthorized runs onExit and then logout, with no dialog.
        if (response != null && response.isUnauthorized) {
            onExit()
            logout()
            return
        }
        // Detached or not started, nothing is shown and no callback runs.
        val ctx = hostContext ?: return
        if (!isAddedAndStarted) return
        // The server's message when present, otherwise the generic connection error text.
        val message = if (response != null && response.hasErrorMessage()) response.errorMessage!!
            else ctx.getString(R.string.connection_error)
        val builder = AlertDialog.Builder(ctx)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setCancelable(false)
        if (!noRetry) {
            // Retry passes attempt + 1, so a failure at attempt 2 retries with 3.
            builder.setPositiveButton(R.string.retry) { _, _ -> onRetryTask(taskTag, attempt + 1) }
            builder.setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
        } else {
            builder.setPositiveButton(R.string.ok) { _, _ -> onExit() }
        }
        builder.show()
    }

    /** Snackbar with the message; a retryable one stays until its retry action calls onRetryTask. */
    protected open fun showMessage(messageRes: Int, isRetryable: Boolean, taskTag: String, page: Int) {
        // The flag is used up by one toast; later errors use snackbars again, and the toast is
        // shown even without a view.
        if (pendingErrorToast) {
            pendingErrorToast = false
            hostContext?.let { Toast.makeText(it, messageRes, Toast.LENGTH_SHORT).show() }
            return
        }
        // Subclasses look the coordinator up in the view, so there must be one.
        val content = view ?: return
        val anchor: View = getRootLayout() ?: content
        // Locking on the Snackbar class makes the field and its action belong to the same show.
        synchronized(Snackbar::class.java) {
            snackbar = Snackbar.make(anchor, messageRes,
                if (isRetryable) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
            if (isRetryable) {
                // The action keeps this call's tag and page, so retry repeats exactly this
                // request.
                snackbar!!.setAction(R.string.retry) { onRetryTask(taskTag, page) }
            }
            snackbar!!.show()
        }
    }

    /** Shows (or with show = false hides) the wait dialog; messageRes 0 means the default "please wait". */
    open fun showLoading(messageRes: Int = 0, show: Boolean = true) {
        if (!show) {
            hideLoading()
            return
        }
        val ctx = hostContext ?: return
        // messageRes 0 selects wait_please; any other value is used as the string resource.
        val message = ctx.getString(if (messageRes != 0) messageRes else R.string.wait_please)
        val shown = loadingDialog
        // A dialog already showing only gets its message changed, so repeated calls never stack
        // dialogs.
        if (shown != null && shown.isShowing) {
            shown.setMessage(message)
            return
        }
        @Suppress("DEPRECATION")
        loadingDialog = ProgressDialog(ctx).apply {
            setMessage(message)
            isIndeterminate = true
            show()
        }
    }

    /** Hides the wait dialog if shown. */
    open fun hideLoading() {
        // Does nothing when no dialog exists; clearing the field makes the next showLoading build
        // a new one.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private val taskReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // Broadcasts without a task tag are ignored.
            val taskTag = intent.getStringExtra("extra_task_tag") ?: return
            // While stopped, a kept-alive task's broadcasts wait for onStart; those of work that stops
            // with the fragment (shouldKeepAlive false) are dropped, as its onStart starts that work again.
            if (!isAddedAndStarted) {
                // heldTaskBroadcasts is null before the first onStart, so broadcasts that arrive
                // earlier are dropped even for kept-alive work.
                if (shouldKeepAlive()) heldTaskBroadcasts?.add(intent)
                return
            }
            // A task's broadcasts reach the fragment that launched it and the fragments holding that one;
            // those of a task that no fragment launched reach every fragment.
            val owner = intent.getStringExtra("extra_task_owner")
            // The owner must be this fragment or a BaseFragment nested below it; a broadcast
            // without an owner extra is handled by every fragment.
            if (owner != null && !launched(owner)) return
            when (intent.action) {
                "action_task_started" -> onTaskStarted(taskTag)
                "action_task_finished" -> {
                    // A missing response extra reaches onTaskFinished as null, which the handlers
                    // treat as a failed task.
                    val response: Response? = intent.getParcelableExtra("extra_response")
                    // Broadcasts without a page count as page 1, the default the retry paths use.
                    onTaskFinished(taskTag, response, intent.getIntExtra("extra_page", 1))
                }
            }
        }
    }

    /**
     * Recurses through child fragments, so a parent also accepts tasks launched by any nested
     * BaseFragment.
     */
    private fun launched(owner: String): Boolean =
        owner == taskOwner || childFragmentManager.fragments.any { (it as? BaseFragment)?.launched(owner) == true }

    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "action_location_permissions_obtained" -> onLocationPermissionGranted()
                "action_location_update" -> {
                    // Update broadcasts without a location extra are ignored.
                    val location = intent.getParcelableExtra<Location>("extra_location") ?: return
                    onLocationChanged(location)
                }
            }
        }
    }
}
