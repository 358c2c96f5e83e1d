package it.fenvivo.generic.activities.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import unnamed.AnalyticsTracker

/**
 * Base for activities that report analytics events and screen views. The tracker is set up in
 * onCreate, so logging before that point does nothing.
 */
abstract class VeryBaseActivity : AppCompatActivity() {
    var analytics: AnalyticsTracker? = null

    /**
     * Logs the event.
     * @param eventName The name of the event to be logged.
     */
    fun logEvent(eventName: String, eventBundle: Bundle? = null) {
        // Empty event names are dropped, and calls before onCreate are ignored because analytics
        // is still null.
        if (eventName.isNotEmpty()) {
            analytics?.logEvent(eventName, eventBundle)
        }
    }

    /**
     * Logs the screenview.
     * @param screenName The name detailing the screen view.
     * @param screenClassOverride The screen class override.
     */
    fun logScreenView(screenName: String, screenClassOverride: String? = null) {
        // Empty screen names are ignored, so no screen view is recorded for them.
        if (screenName.isNotEmpty()) {
            analytics?.setCurrentScreen(this, screenName, screenClassOverride)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tracker is initialized before getInstance is called on it, and collection and
        // tracking are enabled for every activity that derives from this class.
        AnalyticsTracker.initialize()
        analytics = AnalyticsTracker.getInstance(this)
        analytics?.setCollectionEnabled(true)
        analytics?.setTrackingEnabled(true)
    }

    /**
     * Saves the current state.
     * @param outState state to be saved
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    companion object {
        init {
            // This runs once, when the class is first loaded, which is before any subclass
            // inflates a layout that uses vector resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
