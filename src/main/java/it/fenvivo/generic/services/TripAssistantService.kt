/*
 * Keeps the trip assistant running in the foreground: each start loads an itinerary or a trip's
 * stop times into the TrackerManager singleton, then asks for GPS and network locations at the
 * tracker's interval and passes every fix to the tracker and, over EventBus, to the trip screen.
 * The tracker's indications come back through trackerListener and go into the ongoing
 * notification, into text-to-speech and out as a sticky event. While no client is bound, a bubble
 * over other apps leads back to the trip screen. The notification's stop action, stop or onDestroy
 * end the trip and release location updates, speech and the EventBus registration.
 */
package it.fenvivo.generic.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import it.fenvivo.generic.R
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.model.planner.tripassistant.tracker.TrackerManager
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.generic.views.AlertView
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.AppStorage
import unnamed.Indication
import unnamed.Itinerary
import unnamed.LocationWrapper
import unnamed.Logger
import unnamed.StopTime2
import unnamed.StopTripEvent
import unnamed.Trip3
import unnamed.VolumeChangeEvent
import unnamed.toJson

/** The foreground service that runs the trip assistant's tracker while a trip is followed. */
class TripAssistantService : Service(), LocationListener {

    inner class LocalBinder : Binder() {
        /**
         * Lets a client bound in the same process reach this service object directly.
         */
        val service: TripAssistantService get() = this@TripAssistantService
    }

    private val binder = LocalBinder()

    private var locationManager: LocationManager? = null

    private var textToSpeech: TextToSpeech? = null

    // The way back to the trip screen while that screen is not in front (it binds while started).
    private var bubble: AlertView? = null

    /**
     * Only indication and interval changes are acted on; stop approach and exit are ignored by the
     * service.
     */
    private val trackerListener = object : TrackerManager.TrackerListener {

        override fun onIndicationChanged(result: Indication) = showIndication(result)

        override fun onStopExited() {
        }

        override fun onStopApproaching() {
        }

        // A new interval only takes effect once the updates are registered again.
        override fun onIntervalsChanged() = requestLocationUpdates()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // A client is bound, so the trip screen is showing and the bubble would only cover it.
        hideBubble()
        return binder
    }

    /**
     * Called for later binds because onUnbind returns true; without that, binding again would not
     * hide the bubble.
     */
    override fun onRebind(intent: Intent?) = hideBubble()

    override fun onUnbind(intent: Intent?): Boolean {
        // The last client left, so the bubble takes over as the way back to the trip screen.
        showBubble()
        return true
    }

    /** Shows the bubble over other apps, once the user allowed it (the trip screen asks, request 477). */
    private fun showBubble() {
        // Returns early when a bubble is already up, so no second view is added, and on Android
        // 6.0 and later without the overlay permission, where adding the view would fail.
        if (bubble != null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) return
        // From Android 8.0 overlays must use TYPE_APPLICATION_OVERLAY; earlier versions fall back
        // to TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath; the gravity below puts the
        // bubble in the middle of the end edge.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        // a service has no theme of its own: the bubble's button needs the app's
        bubble = AlertView(ContextThemeWrapper(this, R.style.AppTheme)).also { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(it, params) }
    }

    private fun hideBubble() {
        // Does nothing when no bubble is shown; clearing the field lets showBubble add a new one
        // later.
        bubble?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) }
        bubble = null
    }

    override fun onCreate() {
        super.onCreate()
        // as? leaves the manager null instead of throwing, and requestLocationUpdates then returns
        // at once.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        textToSpeech = TextToSpeech(applicationContext, null)
        // Needed for onVolumeChanged; onDestroy unregisters.
        EventBus.getDefault().register(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop action closes the trip screen too.
        if (intent?.action == ACTION_STOP) {
            EventBus.getDefault().post(StopTripEvent())
            stopSelf()
            return START_NOT_STICKY
        }

        // Comes first, since the service is launched with startForegroundService and must enter
        // the foreground promptly.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.title_trip_assistant)))

        TrackerManager.init(applicationContext)
        val tracker = TrackerManager.getInstance()
        val itinerary = intent?.getStringExtra(KEY_ITINERARY)
        val stopTimes = intent?.getStringExtra(KEY_STOP_TIMES)
        val trip = intent?.getStringExtra(KEY_TRIP)
        // An itinerary wins over stop times; when neither extra is present, the tracker keeps
        // whatever it already holds.
        if (itinerary != null) {
            tracker.loadItinerary(itinerary)
        } else if (stopTimes != null && trip != null) {
            // The TypeToken keeps the element type, so Gson builds StopTime2 objects rather than
            // generic maps.
            tracker.loadStopTimes(GsonWrapper.getOrCreateGson().fromJson<ArrayList<StopTime2>>(stopTimes,
                    object : com.google.gson.reflect.TypeToken<ArrayList<StopTime2>>() {}.type),
                    GsonWrapper.getOrCreateGson().fromJson(trip, Trip3::class.java))
        }
        // loadItinerary and loadStopTimes reset the listeners, so the service listens afterwards.
        tracker.addListener(trackerListener)

        requestLocationUpdates()

        // The system does not recreate the service after killing it, so tracking resumes only with
        // a fresh start intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        hideBubble()
        locationManager?.removeUpdates(this)
        EventBus.getDefault().unregister(this)
        // The Indication stays sticky until here; removing it keeps a later trip screen from
        // showing a finished trip's direction.
        EventBus.getDefault().removeStickyEvent(Indication::class.java)
        textToSpeech?.shutdown()
        // The stop action can create and destroy the service without ever reaching
        // TrackerManager.init, hence the check.
        if (TrackerManager.isInitialized) {
            TrackerManager.getInstance().finishTravel()
        }
        super.onDestroy()
    }

    private fun requestLocationUpdates() {
        val manager = locationManager ?: return
        // Dropping the old registration first makes an interval change replace the requests rather
        // than add a second set.
        manager.removeUpdates(this)
        // Falls back to two seconds when the tracker gives no interval.
        val interval = TrackerManager.getInstance().locationInterval ?: 2000L
        try {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (manager.allProviders.contains(provider)) {
                    // Minimum distance 0 makes updates come by time alone; each provider is
                    // requested only if the device has it.
                    manager.requestLocationUpdates(provider, interval, 0f, this)
                }
            }
        } catch (e: SecurityException) {
            // Without location permission no updates arrive and the failure is only logged.
            Logger.logException(e)
        }
    }

    private fun buildNotification(text: String?): android.app.Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so this can run for every
            // notification built.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    getString(R.string.title_trip_assistant), NotificationManager.IMPORTANCE_LOW))
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // Fires a start command carrying ACTION_STOP, which onStartCommand checks before anything
        // else.
        val stop = PendingIntent.getService(this, 1, Intent(this, TripAssistantService::class.java)
                .setAction(ACTION_STOP), flags)
        // Ongoing so it stays while tracking; only the first post alerts, so each new indication
        // replaces the text silently.
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_generic_notification)
                .setContentTitle(getString(R.string.title_trip_assistant))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .addAction(0, getString(R.string.stop), stop)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
    }

    /** Shows the indication in the notification, speaks it when the volume is on and hands it to the trip screen (sticky). */
    private fun showIndication(result: Indication) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same id as the foreground notification, so the indication replaces its text instead of
        // adding a second notification.
        manager.notify(NOTIFICATION_ID, buildNotification(result.shortText))
        if (AppStorage.getInstance().isAssistantVolumeOn) {
            // QUEUE_FLUSH drops any sentence still being spoken, so only the newest indication is
            // heard.
            textToSpeech?.speak(result.shortText, TextToSpeech.QUEUE_FLUSH, null, NOTIFICATION_ID.toString())
        }
        // kept as the current direction for the trip screen when it comes back
        EventBus.getDefault().postSticky(result)
    }

    override fun onLocationChanged(location: Location) {
        // The tracker gets the fix first, then the same Location goes out wrapped for EventBus
        // subscribers.
        TrackerManager.getInstance().onLocationChanged(location)
        EventBus.getDefault().post(LocationWrapper(location))
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    @Subscribe
    fun onVolumeChanged(event: VolumeChangeEvent) {
        // Turning the volume off also cuts off speech in progress; turning it on speaks nothing
        // until the next indication.
        if (!AppStorage.getInstance().isAssistantVolumeOn) {
            textToSpeech?.stop()
        }
    }

    companion object {

        private const val CHANNEL_ID = "trip_assistant"
        /**
         * Shared by startForeground, every indication update and the speech utterance id.
         */
        private const val NOTIFICATION_ID = 7301
        private const val ACTION_STOP = "it.fenvivo.generic.action.STOP_TRIP_ASSISTANT"

        private const val KEY_ITINERARY = "key_itinerary"
        private const val KEY_DEPARTURE = "key_departure"
        private const val KEY_DESTINATION = "key_destination"
        private const val KEY_DEPARTURE_STOP_ID = "key_departure_stop_id"
        private const val KEY_STOP_TIMES = "key_stop_times"
        private const val KEY_TRIP = "key_trip"

        /** Follows an itinerary of the trip planner. */
        fun startFromPlanner(ctx: Context, itinerary: Itinerary, departure: SearchResult, destination: SearchResult) {
            val intent = Intent(ctx, TripAssistantService::class.java)
            // The objects travel as JSON strings; onStartCommand hands the itinerary string as it
            // is to TrackerManager.loadItinerary.
            intent.putExtra(KEY_ITINERARY, toJson(itinerary))
            intent.putExtra(KEY_DEPARTURE, toJson(departure))
            intent.putExtra(KEY_DESTINATION, toJson(destination))
            // On Android 8.0 and later this obliges the service to call startForeground, which
            // onStartCommand does first.
            ContextCompat.startForegroundService(ctx, intent)
        }

        /** Follows a trip boarded at a stop, from its stop times. */
        fun startFromHome(ctx: Context, departureStopId: String, trip: Trip3, stopTimes: ArrayList<StopTime2>) {
            val intent = Intent(ctx, TripAssistantService::class.java)
            intent.putExtra(KEY_DEPARTURE_STOP_ID, departureStopId)
            // Serialised with the same Gson instance that onStartCommand uses to parse them back.
            intent.putExtra(KEY_STOP_TIMES, GsonWrapper.getOrCreateGson().toJson(stopTimes))
            intent.putExtra(KEY_TRIP, GsonWrapper.getOrCreateGson().toJson(trip))
            ContextCompat.startForegroundService(ctx, intent)
        }

        fun stop(ctx: Context) {
            // Leads to onDestroy, which finishes the tracker's travel and releases the location
            // updates.
            ctx.stopService(Intent(ctx, TripAssistantService::class.java))
        }
    }
}
