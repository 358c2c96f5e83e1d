package it.fenvivo.generic

import android.app.Application
import io.objectbox.BoxStore
import it.fenvivo.generic.model.MyObjectBox
import unnamed.AppStorage
import unnamed.Logger
import unnamed.TicketCache

/** The app's Application: opens the ObjectBox store of the app's entities and the preferences. */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppStorage.initialize(this)
        TicketCache.init(this)
        try {
            boxStore = MyObjectBox.builder().androidContext(this).build()
        } catch (e: Throwable) {
            // Without the store (no native library for this machine) the splash screen closes the app.
            Logger.logException(e)
        }
    }

    companion object {
        @JvmStatic
        var boxStore: BoxStore? = null
            private set
    }
}
