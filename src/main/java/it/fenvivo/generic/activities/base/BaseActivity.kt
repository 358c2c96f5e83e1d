/*
 * Gives every subclass screen one fragment container, a toolbar wired as the action bar, and
 * shared session and location logic. Subclasses supply the container id, the toolbar and the
 * home-button choice, and replaceFragment, showFragment and showScreen all go through one
 * transaction path. Location works in steps: requestLocationUpdates sets locationWanted,
 * startLocationUpdates registers at most one listener, onPause removes it, and onResume or a
 * granted permission starts it again. Registrations come in lifecycle pairs: EventBus between
 * onStart and onStop, and the notifier receiver and location updates between onResume and onPause.
 */
package it.fenvivo.generic.activities.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.LoginActivity
import it.fenvivo.generic.activities.TripAssistantActivity
import it.fenvivo.generic.model.infomobile.Stop
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ActivatableLocationSource
import unnamed.AppStorage
import unnamed.MapPayload
import unnamed.MessageDialogFragment
import unnamed.PermissionChecker
import unnamed.StopTime2
import unnamed.TicketCache
import unnamed.TrackerHomeDialogFragment
import unnamed.Trip3

/**
 * Base of the app's screens: sets up the toolbar, swaps fragments into the container given by
 * getFragmentLayoutId, holds the session and logout helpers, receives push payloads from the
 * EventBus, and is the location hub: it asks for the permission, runs location updates while
 * resumed, and hands each fix to the map (as its location source) and to the fragments (local
 * broadcast "action_location_update").
 */
abstract class BaseActivity : VeryBaseActivity(), ActivatableLocationSource,
    TrackerHomeDialogFragment.OnTrackerParamsSelectedListener {

    /** Last location received; null until a fix arrives. */
    var lastLocation: Location? = null
        private set

    /**
     * The map's callback while this source is activated; deactivate clears it.
     */
    private var locationSourceListener: ActivatableLocationSource.OnLocationChangedListener? = null
    /**
     * Non-null while updates are registered with the LocationManager; it stops
     * startLocationUpdates from registering twice.
     */
    private var locationListener: LocationListener? = null
    /** Set once updates are asked for, so they restart on resume. */
    private var locationWanted = false

    /** Id of the container that replaceFragment puts fragments into. */
    abstract fun getFragmentLayoutId(): Int

    /** Toolbar to use as the action bar, or null when the screen has none. */
    abstract fun getToolbar(): Toolbar?

    /** Whether the toolbar shows the home (up) button. */
    abstract fun shouldShowHomeButton(): Boolean

    /** Icon for the toolbar's navigation button; null keeps the default up arrow. */
    open fun getNavigationIconRes(): Int? = null

    /** A root screen closes when its up button is pressed. */
    open fun isRootScreen(): Boolean = false

    /** Called by dialogs and fragments that report a tag back to the host. */
    open fun onFragmentTagSelected(fragmentTag: String) {
    }

    /** The toolbar becomes the action bar as soon as the content view is set, before fragments create their views. */
    override fun onContentChanged() {
        super.onContentChanged()
        getToolbar()?.let { setSupportActionBar(it) }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        updateActionBar()
        // The home button is checked again on every back-stack change, so a subclass whose answer
        // depends on the current fragment stays in step.
        supportFragmentManager.addOnBackStackChangedListener { updateActionBar() }
    }

    /** Shows or hides the home button and sets its icon, as the subclass asks. */
    fun updateActionBar() {
        val showHome = shouldShowHomeButton()
        supportActionBar?.setDisplayHomeAsUpEnabled(showHome)
        supportActionBar?.setHomeButtonEnabled(showHome)
        if (showHome) {
            // A custom icon is applied only when the home button is shown; otherwise the toolbar
            // keeps the icon it has.
            getNavigationIconRes()?.let { getToolbar()?.setNavigationIcon(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop keeps the subscriber only on started
        // screens. Because the subscription is sticky, the last payload that was posted is
        // delivered as soon as the screen registers.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** Notifier's app check and alerts replies, shown by the screen in front. */
    private val notifierReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The action decides which Notifier dialog is shown: the app check result shows the
            // update warning, and any other action (the alerts reply) shows the new alerts.
            if (intent.action == "action.app_check_result") unnamed.Notifier.requireInstance().showUpdateWarning(this@BaseActivity)
            else unnamed.Notifier.requireInstance().showNewAlerts(this@BaseActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so a Notifier reply is handled by the screen in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(notifierReceiver,
            android.content.IntentFilter("action.app_check_result").apply { addAction("action.alerts_result") })
        // replies that came while no screen was in front; a retired app's dialog shows again on every screen
        unnamed.Notifier.requireInstance().run { showUpdateWarning(this@BaseActivity); showNewAlerts(this@BaseActivity) }
        // Updates restart only if they were asked for earlier; a screen that never called
        // requestLocationUpdates starts none.
        if (locationWanted && hasLocationPermissions()) {
            startLocationUpdates()
        }
    }

    override fun onPause() {
        // Both are undone on pause, mirroring onResume, so a paused screen neither reacts to
        // replies nor keeps the location providers running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifierReceiver)
        stopLocationUpdates()
        super.onPause()
    }

    /** Push payloads (posted sticky by the splash and the messaging service) arrive here while started. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    open fun onRemoteMessage(event: MapPayload) {
    }

    /**
     * A "tag.pop_back" message put in the place of the screen it reports on, outside the back stack,
     * would stay when that screen's entry is popped: it closes with it.
     */
    override fun onBackPressed() {
        val message = supportFragmentManager.findFragmentById(getFragmentLayoutId())
        if (message is MessageDialogFragment && message.okTag == "tag.pop_back")
            supportFragmentManager.beginTransaction().remove(message).commit()
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Root screens finish on up; other screens use the default up navigation.
        if (isRootScreen()) {
            finish()
            return true
        }
        return super.onSupportNavigateUp()
    }

    /**
     * Puts the fragment into the container; with addToBackStack the transaction is kept under
     * backStackName, so back returns to the previous fragment.
     */
    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean = true, backStackName: String? = null) {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(getFragmentLayoutId(), fragment, fragment.javaClass.simpleName)
        if (addToBackStack) {
            // The name is what popBackStack(name, flags) can later pop to; null adds an unnamed
            // entry.
            transaction.addToBackStack(backStackName)
        }
        // A transaction after the state is saved would throw, so it is allowed to be lost then.
        if (supportFragmentManager.isStateSaved) {
            transaction.commitAllowingStateLoss()
        } else {
            transaction.commit()
        }
    }

    /** Like replaceFragment, by default as the screen's own content (not on the back stack). */
    fun showFragment(fragment: Fragment, addToBackStack: Boolean = false) = replaceFragment(fragment, addToBackStack)

    /** Like replaceFragment; a screen that needs login opens the login instead when there is no session. */
    fun showScreen(fragment: Fragment, addToBackStack: Boolean = true, needsLogin: Boolean = false) {
        // Without a session nothing is shown, and the login's result comes back with request code
        // REQUEST_LOGIN.
        if (needsLogin && !isSessionValid()) {
            LoginActivity.startLoginForResult(this, true, REQUEST_LOGIN)
            return
        }
        replaceFragment(fragment, addToBackStack)
    }

    /** Opens the tracker home sheet with no stops given, so it requests them; it reports back through onFragmentTagSelected. */
    fun showTrackerHomeDialog() {
        TrackerHomeDialogFragment.newInstance(null, true).show(supportFragmentManager, "TrackerHomeDialogFragment")
    }

    /** The departure chosen in the tracker sheet starts the trip assistant. */
    override fun onTrackerParamsSelected(stop: Stop, trip: Trip3, stopTimes: ArrayList<StopTime2>) {
        // stopId must be non-null; the stop times go to the assistant as given.
        TripAssistantActivity.startStopTimes(this, stop.stopId!!, trip, stopTimes)
    }

    /** True while a user token is stored. */
    open fun isSessionValid(): Boolean = AppStorage.getInstance().hasToken()

    /** Drops the session and opens the login. */
    open fun onLogout() {
        clearSession()
        LoginActivity.startLoginForResult(this, true, REQUEST_LOGIN)
    }

    /** Clears what removing the account clears (DeleteAccountFragment.deleteAccount) and the leaving user's cached ticket lists. */
    fun clearSession() {
        val storage = AppStorage.getInstance()
        storage.clearToken()
        storage.clearUser()
        storage.setFavouritesStopsSync(false)
        // The ObjectBox Stop box is emptied only if the store opened; with a null store this step
        // is skipped.
        MyApplication.boxStore?.boxFor(Stop::class.java)?.removeAll()
        TicketCache.instance.clear()
    }

    /** Asks for the location permissions; rationale = show why first when the system suggests it. */
    fun requestLocationPermission(rationale: Boolean) {
        val permissions = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Whether to show the rationale is decided from the fine-location permission alone; coarse
        // location is requested together with it in the same call.
        if (rationale && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            AlertDialog.Builder(this)
                .setMessage(R.string.location_permission_rationale)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_LOCATION_PERMISSION)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            // Both paths report back in onRequestPermissionsResult under
            // REQUEST_LOCATION_PERMISSION.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_LOCATION_PERMISSION)
        }
    }

    fun hasLocationPermissions(): Boolean = PermissionChecker.hasLocationPermission(this)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this activity's own location request is handled here.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            onLocationPermissionsResult(permissions, grantResults)
        }
    }

    /** With the permission granted the fragments are told and the asked-for updates start. */
    open fun onLocationPermissionsResult(permissions: Array<out String>, grantResults: IntArray) {
        // hasLocationPermissions checks the current state again instead of reading grantResults.
        if (hasLocationPermissions()) {
            // Sent even when this activity never asked for updates, so fragments that asked for
            // the permission themselves can react.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("action_location_permissions_obtained"))
            if (locationWanted) {
                startLocationUpdates()
            }
        }
    }

    /** Each fix goes to the map's my-location layer and, as a local broadcast, to the fragments. */
    open fun onLocationChanged(location: Location) {
        // Stored before it is passed on, so isWaitingForLocation turns false with the first fix
        // and activate can hand the fix over again.
        lastLocation = location
        locationSourceListener?.onLocationChanged(location)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("action_location_update").putExtra("extra_location", location))
    }

    /** Starts location updates while resumed; without the permission it is asked for first. */
    fun requestLocationUpdates() {
        // Set before the permission check, so a later grant or resume starts the updates asked for
        // here.
        locationWanted = true
        if (hasLocationPermissions()) {
            startLocationUpdates()
        } else {
            // With rationale set to true, a dialog may explain the request before the system
            // prompt appears.
            requestLocationPermission(true)
        }
    }

    /** What a sheet's page asks of the host: location updates, asking for the permission when it is missing. */
    fun requestHostAction() = requestLocationUpdates()

    /** True while updates have been asked for and no fix has arrived yet. */
    fun isWaitingForLocation(): Boolean = locationWanted && lastLocation == null

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // A second call while registered does nothing, so activate, onResume and the permission
        // result can all call this method.
        if (locationListener != null) return
        // With no location service there are no updates, and locationListener stays null.
        val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                this@BaseActivity.onLocationChanged(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }
        // Assigned before the providers are checked. With both providers disabled the listener is
        // still held, and later calls return early until onPause clears it.
        locationListener = listener
        // GPS and network are each registered with the same listener, asked for every 5000 ms with
        // a minimum distance of 0 m, and their callbacks run on the main looper. Fixes from both
        // providers therefore arrive interleaved.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
                // A cached fix is replayed only while none has arrived, so a screen can show a
                // position before the first live update. GPS is checked first, so its cached fix
                // wins when both providers have one.
                if (lastLocation == null) {
                    manager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
                }
            }
        }
    }

    private fun stopLocationUpdates() {
        val listener = locationListener ?: return
        (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(listener)
        // Clearing the field lets the next startLocationUpdates register again.
        locationListener = null
    }

    /** The map activates this source when its my-location layer is on; updates start if permitted. */
    override fun activate(listener: ActivatableLocationSource.OnLocationChangedListener?) {
        locationSourceListener = listener
        // A known fix is handed over at once, so the map's my-location marker appears before the
        // next update.
        lastLocation?.let { listener?.onLocationChanged(it) }
        // Without the permission, activation does not prompt; updates begin only once the
        // permission is held.
        if (hasLocationPermissions()) {
            requestLocationUpdates()
        }
    }

    override fun deactivate() {
        // The updates keep running; only the map stops receiving fixes.
        locationSourceListener = null
    }

    /** Offers to open the system location settings. */
    fun showLocationSettingsDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.location_settings_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * Request codes shared by subclasses: REQUEST_LOGIN for the login started by showScreen
         * and onLogout, REQUEST_LOCATION_PERMISSION for the permission prompt.
         */
        const val REQUEST_LOGIN = 900
        const val REQUEST_LOCATION_PERMISSION = 901
        /**
         * Minimum time between updates asked of each provider.
         */
        private const val LOCATION_INTERVAL_MS = 5000L
    }
}
