/*
 * A base bottom sheet that turns local broadcasts about background tasks and location into
 * overridable hooks, and shows connection snackbars that can offer a retry. It also acts as a
 * location source: activate stores a listener, and location broadcasts are passed on to that
 * listener through onLocationChanged. onAttach must run before onResume, onPause or launch,
 * because each of them dereferences appContext with !!. Receivers are registered in onResume and
 * removed in onPause, and onStop resets the progress bar, the content and the snackbar.
 */
package it.fenvivo.generic.fragments.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.ContentLoadingProgressBar

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.huawei.hms.maps.LocationSource
import com.google.android.gms.maps.LocationSource as GmsLocationSource

import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.rest.response.base.Response

import java.util.concurrent.Future

import unnamed.ActivatableLocationSource
import unnamed.ActivatableLocationSource.OnLocationChangedListener
import unnamed.ConnectivityChecker
import unnamed.HostCallbacks
import unnamed.LocalBroadcastTask
import unnamed.LocationSourceProvider
import unnamed.submit
import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment(),
    ActivatableLocationSource, HostCallbacks {
    /**
     * Holds the snackbar most recently built by onConnectionError or onNoConnection, and onStop
     * dismisses it; each new call replaces the reference without dismissing the previous snackbar
     * here.
     */
    var snackbar: Snackbar? = null

    /**
     * Set by activate and cleared by deactivate; while it is null, onLocationChanged reaches no
     * listener.
     */
    private var listener: OnLocationChangedListener? = null

    /**
     * Assigned once in onAttach from the host's application context; it is null before attachment.
     */
    var appContext: Context? = null
        private set

    private var baseActivity: BaseActivity? = null

    abstract fun clearContent()

    abstract fun getProgressBar(): ContentLoadingProgressBar?

    abstract fun getCoordinatorLayout(): CoordinatorLayout

    /**
     * Both providers receive this fragment, so whichever map is in use drives activate and
     * deactivate on it.
     */
    override fun getHmsLocationSource(): LocationSource {
        return LocationSourceProvider.getHmsLocationSource(this)
    }

    override fun getGmsLocationSource(): GmsLocationSource {
        return LocationSourceProvider.getGmsLocationSource(this)
    }

    /**
     * Overrides should call super, or the listener registered through activate stops receiving
     * locations.
     */
    open fun onLocationChanged(location: Location){
        listener?.onLocationChanged(location)
    }

    open fun onLocationPermissionsObtained() {
    }

    open fun onTaskStarted(taskTag: String) {
    }

    open fun onTaskFinished(
        taskTag: String,
        response: Response?,
        page: Int
    ) {
    }

    /**
     * Mirrors the two registrations in onResume, so hooks only fire while the fragment is resumed.
     */
    override fun onPause() {
        LocalBroadcastManager.getInstance(appContext!!)
                .unregisterReceiver(taskReceiver)
        LocalBroadcastManager.getInstance(appContext!!)
                .unregisterReceiver(locationReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Task broadcasts reach taskReceiver only through these two actions.
        IntentFilter().apply {
            addAction("action_task_started")
            addAction("action_task_finished")
        }.also {
            LocalBroadcastManager.getInstance(appContext!!)
                .registerReceiver(taskReceiver, it)
        }

        IntentFilter().apply {
            // Location updates and permission grants are both in this filter, so each branch in
            // locationReceiver is reached from this registration.
            addAction("action_location_update")
            addAction("action_location_permissions_obtained")
        }.also {
            LocalBroadcastManager.getInstance(appContext!!)
                .registerReceiver(locationReceiver, it)
        }
    }

    /**
     * Order runs progress bar first, then subclass content, then the snackbar, all before the
     * framework stop.
     */
    override fun onStop() {
        hideProgress()
        clearContent()
        snackbar?.dismiss()
        super.onStop()
    }

    override fun activate(onLocationChangedListener: OnLocationChangedListener?) {
        listener = onLocationChangedListener
    }

    override fun deactivate() {
        listener = null
    }

    /**
     * A null future or one that has already finished is left alone; otherwise cancel(true) may
     * interrupt a running task.
     */
    fun cancelFuture(future: Future<*>?) {
        future?.apply {
            if (isDone) return
            cancel(true)
        }
    }

    fun onConnectionError(
        isRetryable: Boolean,
        taskTag: String = "",
        page: Int = 1
    ) {
        // The lock is the shared Snackbar class object, so assignment and show form one block
        // across every instance using it.
        synchronized(Snackbar::class.java) {
            // Retryable errors stay until acted on and get a Retry action; others show for the
            // long duration with no action. For example, onConnectionError(true, "stops", 2) shows
            // an indefinite snackbar whose Retry calls retryTask("stops", 2).
            snackbar = Snackbar.make(
                getCoordinatorLayout(),
                R.string.connection_error,
                if (isRetryable) Snackbar.LENGTH_INDEFINITE
                else Snackbar.LENGTH_LONG
            )

            if (isRetryable){
                snackbar!!.setAction(R.string.retry) {
                    retryTask(taskTag, page)
                }
            }
            snackbar!!.show()
        }
    }

    /**
     * Same flow as onConnectionError with the no-connection text, but the task tag must be passed.
     */
    fun onNoConnection(
        taskTag: String,
        isRetryable: Boolean,
        page: Int = 1
    ) {
        synchronized(Snackbar::class.java) {
            snackbar = Snackbar.make(
                getCoordinatorLayout(),
                R.string.no_connection,
                if (isRetryable) Snackbar.LENGTH_INDEFINITE
                else Snackbar.LENGTH_LONG
            )

            if (isRetryable){
                snackbar!!.setAction(R.string.retry) {
                    retryTask(taskTag, page)
                }
            }
            snackbar!!.show()
        }
    }

    abstract fun retryTask(taskTag: String, page: Int)

    fun hideProgress() {
        getProgressBar()?.hide()
    }

    fun showProgress(){
        getProgressBar()?.show()
    }

    // Submits the task when connected, otherwise reports the missing connection.
    fun launch(
        unit: () -> LocalBroadcastTask,
        isRetryable: Boolean = false,
        onNoConnection: ((String, Boolean) -> Unit)? = null
    ): Future<*>? {
        // The task is built even when offline, because its tag is needed for the no-connection
        // report.
        val bTask = unit()
        return if (ConnectivityChecker.isConnected(appContext!!)) {
            submit(bTask)
        } else {
            // A supplied callback returns Unit, which is non-null, so the fallback to the member
            // onNoConnection runs only when no callback is given.
            onNoConnection?.invoke(bTask.getTaskTag(), isRetryable)
                ?: this.onNoConnection(bTask.getTaskTag(), isRetryable)
            // Offline launches return null, which cancelFuture accepts.
            null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.appContext = context.applicationContext
        // Stays null when the host activity is not a BaseActivity.
        this.baseActivity = context as? BaseActivity
    }

    val baseActivityThis: BaseActivity? get() = baseActivity

    private val locationReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                "action_location_permissions_obtained" ->
                    onLocationPermissionsObtained()

                "action_location_availability_update" -> {
                }
                "action_location_update" -> {
                    // A location broadcast without the extra ends handling without calling
                    // onLocationChanged.
                    val location = intent.getParcelableExtra<Location>(
                        "extra_location"
                    ) ?: return
                    onLocationChanged(location)
                }
            }
        }
    }

    private val taskReceiver = object : BroadcastReceiver(){
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            if (intent == null) {
                return
            }
            val action = intent.action
            // Both task actions dereference this tag with !!, so senders must always include
            // extra_task_tag.
            val taskTag = intent.getStringExtra("extra_task_tag")
            when(action){
                "action_task_started" ->
                    onTaskStarted(taskTag!!)

                "action_task_finished" ->{
                    val response: Response? = intent.getParcelableExtra(
                        "extra_response")

                    // A missing page falls back to 1, matching the default page of the
                    // connection-error methods.
                    val page = intent.getIntExtra("extra_page", 1)

                    onTaskFinished(taskTag!!, response, page)
                }
            }
        }
    }
}
