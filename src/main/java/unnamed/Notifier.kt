/*
 * Keeps one process-wide Notifier that checks the app's status and fetches alerts on pool threads,
 * caches both results and shows them as dialogs. init must run once with the Application before
 * requireInstance is used. checkAppIfStale submits a retry loop that stores the check result and
 * broadcasts action.app_check_result. Ten seconds later, on the main thread, that loop's follow-up
 * calls fetchAlerts, whose own loop stores the alerts and broadcasts action.alerts_result.
 * showUpdateWarning and showNewAlerts read the caches, and the handled and selected flags decide
 * whether a dialog is shown again.
 */
package unnamed

import it.fenvivo.generic.R

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.fenvivo.generic.rest.response.appmanager.AlertsResponse
import it.fenvivo.generic.rest.response.appmanager.CheckAppResponse
import java.lang.ref.WeakReference

/**
 * The constructor is private, so init is the only way to build one, and the init block below also
 * throws if an instance already exists.
 */
class Notifier private constructor(context: Context) {
    /**
     * Written by the check loop on a pool thread and read on the UI thread, hence volatile; always
     * accessed through getCachedCheckResult and setCachedCheckResult.
     */
    @Volatile
    private var cachedCheckResult: CheckAppCache? = null

    @Volatile
    private var cachedAlerts: AlertsResponseWrapper? = null
    /**
     * Holds the application context, not the context that was passed in, and holds it weakly.
     * getAppContext returns null once it is cleared, and the background loops dereference it with
     * !!.
     */
    private var contextRef: WeakReference<Context?>? = null

    companion object {
        @Volatile
        private var instance: Notifier? = null

        /**
         * Throws instead of creating an instance, so init must have been called first; the
         * synchronized re-check only repeats the null test under the class lock.
         */
        fun requireInstance(): Notifier {
            if (instance == null) {
                synchronized(Notifier::class.java) {
                    if (instance == null) throw RuntimeException(
                        "Notifier not initalized, please call init!!"
                    )
                }
            }
            return instance!!
        }


        /**
         * Double-checked creation: the unlocked test skips the lock once an instance is set, and
         * the locked test stops two threads that both saw null from constructing twice. Later
         * calls return the existing instance and ignore their argument.
         */
        fun init(application: Application): Notifier {
            if (instance == null) synchronized(
                Notifier::class.java
            ) { if (instance == null) instance = Notifier(application) }
            return instance!!
        }

        /**
         * Retries until the alerts request returns a successful response, waiting 10 seconds
         * between attempts, so it keeps its pool thread for as long as requests fail. A failed or
         * null response is never cached.
         */
        private fun fetchAlertsInBackground(notifier: Notifier) {
            while (true) {
                val response =
                    AlertsRequest(notifier.getAppContext()!!).execute()
                if (response != null && response.isSuccess()) {
                    val alertsCache = AlertsResponseWrapper(response as AlertsResponse)
                    // The timestamp records the storing time in epoch milliseconds.
                    alertsCache.setTimestamp(System.currentTimeMillis())
                    notifier.setCachedAlerts(alertsCache)
                    val broadcastManager = LocalBroadcastManager.getInstance(notifier.getAppContext()!!)
                    val intent = Intent()
                    // The broadcast carries no extras; receivers read the result through
                    // getCachedAlerts.
                    intent.setAction("action.alerts_result")
                    broadcastManager.sendBroadcast(intent)
                    break
                } // ok, abbiamo finito
                try {
                    Thread.sleep(10000)
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }

        /**
         * Only a deprecated-version response closes the app. Above API 20 the task is finished and
         * removed from recents, above API 15 every activity of the affinity is finished, and
         * otherwise only this activity is. For other responses the click does nothing here.
         */
        private fun onExitDialogClicked(
            response: CheckAppResponse,
            activity: Activity,
            dialog: DialogInterface?, which: Int
        ) {
            if (response.isDeprecatedError()) {
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH)
                    activity.finishAndRemoveTask()
                else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    activity.finishAffinity()
                else
                    activity.finish()
            }
        }

        private fun checkAppInBackground(notifier: Notifier) { // Loop finchè non riceve la risposta
            // The Handler below uses the main Looper to schedule the alerts fetch 10 seconds after
            // the check, so the pool thread is released when this returns.
            while (true) {
                val response =
                    CheckAppRequest(notifier.getAppContext()!!).execute()
                // Any non-null response ends the loop, including an unsuccessful one. A response
                // of another type is replaced by an empty CheckAppResponse, so the cache holds
                // that type.
                if (response != null) {
                    val checkCache = CheckAppCache(if (response is CheckAppResponse) response else CheckAppResponse())
                    checkCache.timestamp = System.currentTimeMillis()
                    notifier.setCachedCheckResult(checkCache)
                    val broadcastManager = LocalBroadcastManager.getInstance(notifier.getAppContext()!!)
                    val intent = Intent()
                    intent.setAction("action.app_check_result")
                    broadcastManager.sendBroadcast(intent)
                    break
                } // ok, abbiamo finito
                try {
                    Thread.sleep(10000)
                } // attesa di 10 secondi
                catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            // Alerts are therefore fetched only after a check result has been stored.
            Handler(Looper.getMainLooper()).postDelayed({ notifier.fetchAlerts() }, 10000)
        }
    }

    /**
     * Guards against a second instance even if the constructor is reached outside init.
     */
    init {
        if (instance != null)
            throw RuntimeException(
                "Oggetto già inizializzato. Chiamare il metodo getInstance per " +
                        "ottenerlo"
            )
        contextRef = WeakReference<Context?>(context.getApplicationContext())
    }

    /**
     * The check is skipped while the cached result is younger than 30 minutes (1,800,000 ms). With
     * a result stored at t, a call at t+29 min returns early and a call at t+31 min submits a new
     * check. If the executor is null, nothing is submitted.
     */
    fun checkAppIfStale() {
        val currentTime = System.currentTimeMillis()
        val topicTimeout = (1000 * 60 * 30).toLong() // Aggiorna ogni 30 minuti

        if (getCachedCheckResult() != null && (currentTime - getCachedCheckResult()!!.timestamp < topicTimeout)) return  // i dati sono freschi → niente richiesta
        ThreadPoolHolder.Companion.getExecutor()
            ?.submit(Runnable { checkAppInBackground(this) })
    }

    /**
     * Locked on the Notifier, so two activities cannot process the same result at once. The
     * handled flag first takes the response's success, so a successful result is never shown and
     * an unsuccessful one is looked at again on each call.
     */
    @Synchronized
    fun showUpdateWarning(activity: Activity) {
        if (getCachedCheckResult() != null && !getCachedCheckResult()!!.isHandled()) {
            val response = getCachedCheckResult()!!.data
            getCachedCheckResult()!!.setHandled(response.isSuccess())
            // For a 400 response with a deprecated or old error, an old error becomes handled and
            // is shown once. A deprecated error stays unhandled, so it is shown again on every
            // later call, and its click closes the app through onExitDialogClicked. A null error
            // message throws.
            if ((response.getStatusCode() == 400)
                && (response.isDeprecatedError() || response.isOldError())
            ) {
                getCachedCheckResult()!!.setHandled(response.isOldError())
                val title = activity.getString(
                    if (response.isOldError()) R.string.warning else R.string.ops
                )
                UiHelper.showAlertDialog(
                    activity, title,
                    response.getErrorMessage()!!, false
                )
                { dialog: DialogInterface?, which: Int ->
                    onExitDialogClicked(response, activity, dialog, which)
                }
            }
        }
    }

    /**
     * Shows only the first alert's message, once per cached wrapper. selected is set before the
     * results are checked, so an empty or null list also counts as shown.
     */
    @Synchronized
    fun showNewAlerts(ctx: Context) {
        if (getCachedAlerts() != null) {
            if (!getCachedAlerts()!!.selected) {
                getCachedAlerts()!!.selected = true
                val alerts =
                    getCachedAlerts()!!.data
                val results = alerts.results
                if (results != null && !results.isEmpty()) {
                    val message = alerts.results!![0].getMessage()!!
                    UiHelper.showCancelableMessageDialog(ctx, message, false)
                }
            }
        }
    }

    val isCheckFresh: Boolean
        get() {
            val currentTime = System.currentTimeMillis()

            return ((getCachedCheckResult() != null
                    && getCachedCheckResult()!!.isHandled())
                    && (currentTime < getCachedCheckResult()!!.timestamp))
        }

    fun getCachedCheckResult(): CheckAppCache? {
        synchronized(CheckAppCache::class.java) {
            return cachedCheckResult
        }
    }

    fun setCachedCheckResult(v: CheckAppCache?) {
        synchronized(CheckAppCache::class.java) {
            cachedCheckResult = v
        }
    }

    fun getCachedAlerts(): AlertsResponseWrapper? {
        synchronized(AlertsResponseWrapper::class.java) {
            return cachedAlerts
        }
    }

    fun setCachedAlerts(cachedAlerts: AlertsResponseWrapper?) {
        synchronized(AlertsResponseWrapper::class.java) {
            this.cachedAlerts = cachedAlerts
        }
    }


    /**
     * Returns at once; if the executor is null, no fetch is started.
     */
    fun fetchAlerts() {
        // LAUNCH ALERTS REQUEST IN BACKGROUND
        ThreadPoolHolder.Companion.getExecutor()
            ?.submit(Runnable { fetchAlertsInBackground(this) })
    }

    fun getAppContext(): Context? {
        return contextRef?.get()
    }
}
