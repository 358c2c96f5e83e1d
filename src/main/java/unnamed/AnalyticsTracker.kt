/*
 * Events and screens are recorded only while both switches are on. Both start off, so nothing is
 * kept until setCollectionEnabled(true) and setTrackingEnabled(true) have both run. getInstance
 * stays null until initialize has run. After that, its first call creates the single tracker and
 * keeps the application context of the context given then. Each recorded entry is appended to its
 * public list under that list's own lock and is then logged.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Bundle

/**
 * The app's analytics tracker: one process-wide instance that, while collection and tracking are
 * on, records events and screen views (kept in memory, newest last) and writes them to the log.
 * The analytics backend itself is a host service and is not part of the app.
 */
class AnalyticsTracker private constructor(context: Context) {

    /** One recorded event or screen view: name and its parameters. */
    data class Entry(val name: String, val params: Bundle?)

    private val appContext: Context = context.applicationContext
    private var collectionEnabled = false
    private var trackingEnabled = false

    /**
     * Entries are appended under a lock on the list itself, so a reader iterating it from another
     * thread needs to hold the same lock.
     */
    val events = ArrayList<Entry>()
    val screens = ArrayList<Entry>()

    fun setCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setTrackingEnabled(enabled: Boolean) {
        trackingEnabled = enabled
    }

    private val active: Boolean
        get() = collectionEnabled && trackingEnabled

    fun logEvent(eventName: String, params: Bundle?) {
        if (!active) return
        synchronized(events) { events.add(Entry(eventName, params)) }
        // A null params bundle is logged as empty text, and the package name comes from the kept
        // application context.
        Logger.log(TAG, "event $eventName ${params ?: ""} (${appContext.packageName})")
    }

    /** Records the screen under screenName; the class is the override when given, else the activity's. */
    fun setCurrentScreen(activity: Activity, screenName: String, screenClassOverride: String?) {
        if (!active) return
        val params = Bundle()
        // Example: from an activity of class MapActivity with no override, the entry gets
        // screen_class "MapActivity".
        params.putString(PARAM_SCREEN_CLASS, screenClassOverride ?: activity.javaClass.simpleName)
        synchronized(screens) { screens.add(Entry(screenName, params)) }
        Logger.log(TAG, "screen $screenName ${params.getString(PARAM_SCREEN_CLASS)}")
    }

    companion object {
        private const val TAG = "AnalyticsTracker"
        const val PARAM_SCREEN_CLASS = "screen_class"

        @Volatile
        private var initialized = false
        @Volatile
        private var instance: AnalyticsTracker? = null

        /** Prepares the tracker; getInstance returns null until this has run once. */
        fun initialize() {
            initialized = true
        }

        fun getInstance(context: Context): AnalyticsTracker? {
            if (!initialized) return null
            // Double-checked: the volatile read skips the lock once the tracker exists, and the
            // second check inside the lock stops two threads from creating two trackers.
            return instance ?: synchronized(this) {
                instance ?: AnalyticsTracker(context).also { instance = it }
            }
        }
    }
}
