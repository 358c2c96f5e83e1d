/*
 * Lets the user pick a place by panning a map: when the camera stops, a reverse geocode of the
 * camera target is posted 500 ms later to a private HandlerThread, and any camera movement cancels
 * that pending post. The geocode runs off the UI thread, and its first result is shown and kept in
 * selectedResult, which the select button returns as JSON. The camera is first fitted to fixed
 * bounds when the map is ready. It is then moved once to the first location fix, with
 * cameraCentered, checked under a lock, keeping this to a single move.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.OnMapReadyCallback
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.utils.GsonWrapper
import org.xms.g.maps.model.LatLng
import unnamed.BottomSheetFragment
import unnamed.CameraIdleListener
import unnamed.CameraMoveStartedListener
import unnamed.CameraUpdates
import unnamed.GeoUtils
import unnamed.Logger
import unnamed.MapCallbackFactory
import unnamed.MapController
import unnamed.MapFragmentCallbacks
import unnamed.MapFragmentConfig
import unnamed.ViewUtils

class SelectOnMapActivity : BaseActivity(), MapFragmentCallbacks, View.OnClickListener {

    private var map : MapController? = null
    /**
     * Despite its name, this flag makes scheduleReverseGeocode ignore the first camera-idle event
     * only.
     */
    private var firstResume = true
    private val handlerThread = HandlerThread("HandlerThread")
    private lateinit var handler : Handler
    /**
     * Token tagging the delayed geocode post so resetLoadingState can cancel just that post.
     */
    private val token = 111
    /**
     * Set once the camera has moved to a location fix; after that, neither onLocationChanged nor
     * onMapReady moves the camera.
     */
    private var cameraCentered = false
    private var selectedResult : SearchResult? = null

    companion object {
        fun onCameraIdle(activity: SelectOnMapActivity) {
            scheduleReverseGeocode(activity)
        }

        fun onCameraMoveStarted(activity: SelectOnMapActivity) {
            resetLoadingState(activity)
        }

        private fun resetLoadingState(activity: SelectOnMapActivity) {
            activity.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            activity.findViewById<FrameLayout>(R.id.place_name_layout).visibility = View.VISIBLE
            // Cancels a geocode that is still waiting out its 500 ms delay, so only a camera that
            // stays idle gets geocoded.
            activity.handler.removeCallbacksAndMessages(activity.token)
        }

        private fun scheduleReverseGeocode(activity: SelectOnMapActivity) {
            if ( !activity.firstResume ) {
                // The target is read when the camera goes idle, not when the post runs.
                val target : LatLng? = activity.map?.getCameraPosition()?.getTarget()
                activity.handler.postAtTime({
                    reverseGeocode(activity, target)
                },activity.token, SystemClock.uptimeMillis() + 500)
            }
            // Cleared on every call, so only the first idle event is skipped.
            activity.firstResume = false
        }

        /**
         * Runs on the handler thread. searchAddress is called synchronously with the target, and
         * the results go back to the UI thread.
         */
        private fun reverseGeocode(activity: SelectOnMapActivity, target: LatLng?) {
            activity.runOnUiThread {
                showLoading(activity)
            }
            val results = GeoUtils.searchAddress("", target, activity.applicationContext)
            activity.runOnUiThread {
                showGeocodeResult(results, activity)
            }
        }

        private fun showLoading(activity: SelectOnMapActivity) {
            activity.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
            activity.findViewById<FrameLayout>(R.id.place_name_layout).visibility = View.VISIBLE
        }

        /**
         * Only the first result is kept as the selection. With no results the spinner is hidden
         * and any earlier selection is cleared.
         */
        private fun showGeocodeResult(results: List<SearchResult>?, activity: SelectOnMapActivity) {
            if ( results != null && !results.isEmpty() ) {
                activity.findViewById<AppCompatTextView>(R.id.select)
                        .visibility = View.VISIBLE
                activity.selectedResult = results.get(0)
                activity.findViewById<AppCompatTextView>(R.id.primary)
                        .text = activity.selectedResult!!.primaryText
                activity.findViewById<AppCompatTextView>(R.id.secondary)
                        .text = activity.selectedResult!!.secondaryText
                activity.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                // The place name layout is hidden only on success; with no results, it stays as
                // showLoading left it.
                activity.findViewById<FrameLayout>(R.id.place_name_layout).visibility = View.GONE
            } else {
                activity.selectedResult = null
                activity.findViewById<AppCompatTextView>(R.id.select).visibility = View.GONE
                activity.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            }
        }

    }

    override fun getFragmentLayoutId(): Int {
        return 0
    }

    override fun getToolbar(): Toolbar? {
        // Returns the appbar view only when it is a Toolbar, otherwise null.
        val toolbarView : View? = findViewById(R.id.appbar)
        if ( toolbarView is Toolbar ) {
            return toolbarView
        }
        return null
    }

    override fun shouldShowHomeButton(): Boolean {
        return true
    }

    override fun onLocationPermissionsResult(permissions: Array<out String>, grantResults: IntArray) {
        super.onLocationPermissionsResult(permissions, grantResults)
        if ( hasLocationPermissions() ) {
            // Shows the location layer but keeps the built-in button off, as onMapReady does.
            map?.setMyLocationEnabled(true)
            map?.getUiSettings()?.setMyLocationButtonEnabled(false)
        }
    }

    override fun onClick(view: View?) {
        if ( view?.id == R.id.select ) {
            if ( selectedResult != null ) {
                val result = Intent()
                result.putExtra("result",GsonWrapper.getOrCreateGson().toJson(selectedResult))
                setResult(Activity.RESULT_OK,result)
                finish()
            } else {
                // Select with nothing geocoded yet shows a toast and leaves the activity open.
                Toast.makeText(this,R.string.select_place_before_continue,Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        ViewUtils.setCornerRadius(findViewById<ConstraintLayout>(R.id.main),10f)
        // Initial state: the select button and the spinner are hidden, and the place name layout
        // is visible.
        findViewById<AppCompatTextView>(R.id.select).visibility = View.GONE
        findViewById<FrameLayout>(R.id.place_name_layout).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.select).setOnClickListener(this)
        //init fragment
        if ( map == null ) {
            val fragment = BottomSheetFragment.newInstance(MapFragmentConfig())
            supportFragmentManager.beginTransaction().replace(R.id.map_fragment,fragment).commit()
            // Registers this activity on the fragment so its map callbacks reach here.
            fragment.setCallbacks(this)
        }
        handlerThread.start()
        // The handler needs the thread's looper, so it can only be created after start.
        handler = Handler(handlerThread.looper)
    }

    override fun onDestroy() {
        // Quitting the looper discards any geocode still pending.
        handlerThread.quit()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // Double-checked: the unlocked test skips the lock once centred, and the locked test keeps
        // two fixes from both moving the camera.
        if (!cameraCentered) {
            synchronized(this) {
                if (!cameraCentered) {
                    // With no map yet, the flag stays false and a later fix retries the move.
                    if (map != null) {
                        map?.moveCamera(
                                CameraUpdates.newLatLngZoom(
                                        GeoUtils.toLatLng(location),
                                        16f
                                )
                        )
                        // Set only after a successful move, which also stops onMapReady's bounds
                        // fit from overriding it.
                        cameraCentered = true
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if ( item.itemId == android.R.id.home ) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE)
        supportActionBar?.setTitle(R.string.chose_location_on_map)
        logScreenView("scegli posizione mappa")
    }

    override fun onMapReady(googleMap: MapController?) {
        map = googleMap
        map?.getUiSettings()?.setCompassEnabled(false)
        map?.getUiSettings()?.setMapToolbarEnabled(true)
        map?.getUiSettings()?.setMyLocationButtonEnabled(false)
        map?.getUiSettings()?.setRotateGesturesEnabled(false)
        // Zoom and rotate gestures are disabled, so the user changes the target only by panning.
        map?.getUiSettings()?.setZoomGesturesEnabled(false)
        map?.setTrafficEnabled(false)
        map?.setCallbacks(this)
        val mapWidth = window.decorView.width
        val mapHeight = window.decorView.height
        Logger.d("SelectOnMapActivity", "Map size: $mapWidth x $mapHeight")
        synchronized(this) {
            // The bounds fit needs a measured window, so it is skipped when either size is 0, and
            // also when a location fix has already centred the camera.
            if (!cameraCentered && mapWidth != 0 && mapHeight != 0) {
                map?.moveCamera(
                        CameraUpdates.newLatLngBounds(
                                GeoUtils.parseSardiniaBounds(),
                                mapWidth,
                                mapHeight,
                                20
                        )
                )
            }
        }
        // Camera listeners are attached only after the initial setup, and they route into the
        // companion's idle and move-start handlers.
        map?.setOnCameraIdleListener(CameraIdleListener(this))
        map?.setOnCameraMoveStartedListener(CameraMoveStartedListener(this))
        if ( hasLocationPermissions() ) {
            map?.setMyLocationEnabled(true)
            map?.getUiSettings()?.setMyLocationButtonEnabled(false)
        }
    }

    override fun getMapReadyCallback(): OnMapReadyCallback {
        return MapCallbackFactory.create(this)
    }
}
