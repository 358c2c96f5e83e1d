/*
 * Sets up the process-wide services once, when the app process starts and before any screen:
 * preferences, the ticket cache and the notifier, then the optional places client and the
 * ObjectBox store. Each of the last two is guarded, so a failure is only logged and the process
 * goes on.
 */
package it.fenvivo.generic

import android.app.Application
import io.objectbox.BoxStore
import it.fenvivo.generic.model.MyObjectBox
import unnamed.AppStorage
import unnamed.Logger
import unnamed.Notifier
import unnamed.PlacesClient
import unnamed.PlacesHolder
import unnamed.TicketCache

/** The app's Application: opens the ObjectBox store of the app's entities and the preferences, the app-status notifier and the places client. */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppStorage.initialize(this)
        TicketCache.init(this)
        Notifier.init(this)
        try {
            PlacesHolder.placesClient = PlacesClient.create(this, getString(R.string.google_api_key))
        } catch (e: Throwable) {
            // The Places SDK needs a Java 21 runtime class (java.lang.MatchException) on the JVM
            // host; without a client the place search uses the app's own places endpoint.
            Logger.logException(e)
        }
        try {
            boxStore = MyObjectBox.builder().androidContext(this).build()
        } catch (e: Throwable) {
            // Without the store (no native library for this machine) the splash screen closes the app.
            Logger.logException(e)
        }
    }

    companion object {
        /**
         * Stays null when the build fails, so callers such as BaseActivity.clearSession reach it
         * through ?. only. Only onCreate assigns it, because the setter is private.
         */
        @JvmStatic
        var boxStore: BoxStore? = null
            private set
    }
}
