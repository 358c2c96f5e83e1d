package it.fenvivo.generic.planner

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.core.app.JobIntentService
import androidx.work.Configuration
import androidx.work.WorkManager
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.PlannerActivity
import it.fenvivo.generic.activities.TripAssistantActivity
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.services.TripAssistantService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowJobScheduler
import org.xms.g.maps.model.LatLng
import unnamed.PlannerFragment
import unnamed.standins.context
import unnamed.toJson
import java.time.Duration

/** Places of the stand-ins' network (stops of line 1 and line 5). */
val matteotti = place("Piazza Matteotti", 39.2166, 9.1078)
val poetto = place("Poetto", 39.2045, 9.1575)
val brotzu = place("Ospedale Brotzu", 39.2387, 9.1103)
/** Line 1 from Piazza Matteotti to Poetto Ospedale Marino, stop by stop. */
val line1 = listOf(39.2166 to 9.1078, 39.2181 to 9.1108, 39.2206 to 9.1181, 39.2148 to 9.1262, 39.2118 to 9.1372, 39.2043 to 9.1571)

/**
 * Only name, city, position and the "poi" type are set; both nulls are passed through as they are.
 */
fun place(name: String, lat: Double, lon: Double) = SearchResult(null, name, "Cagliari", LatLng(lat, lon), null, "poi")

/**
 * A getter, so each use reads context when called rather than when the file loads.
 */
private val app: Application get() = context as Application

/** Runs the main looper for [ms] of app time while background work and network calls finish. */
fun settle(ms: Long = 500) {
    // Real time (sleep) and the looper's clock both advance in 10 ms steps. This lets background
    // threads finish while posted main-thread tasks and timers fire. With the default 500 the loop
    // runs 50 steps, and because it is do-while even ms below 10 runs one step.
    val end = SystemClock.uptimeMillis() + ms
    do {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    } while (SystemClock.uptimeMillis() < end)
}

/** Runs the app until [done], for at most [ms]. */
fun settleUntil(ms: Long = 5000, done: () -> Boolean) {
    // done is checked before each 20 ms settle, so a condition already true returns at once. With
    // the default 5000 there are at most 250 rounds. After that it returns silently, leaving the
    // caller's assertions to report the failure.
    val end = SystemClock.uptimeMillis() + ms
    while (!done() && SystemClock.uptimeMillis() < end) settle(20)
}

/** WorkManager as a device has it, running work in the app's process (named after its package, as on a device). */
fun startWorkManager() {
    // Both the shadow's process name and applicationInfo are set to the package, so WorkManager
    // finds itself in the app's default process.
    ShadowApplication.setProcessName(context.packageName)
    context.applicationInfo.processName = context.packageName
    try {
        // getInstance throws IllegalStateException when WorkManager was never initialised. Only
        // then is it initialised with a default configuration.
        WorkManager.getInstance(context)
    } catch (e: IllegalStateException) { // the manifest's InitializationProvider, which Robolectric leaves out
        WorkManager.initialize(context, Configuration.Builder().build())
    }
}

/** The planner as the home screen opens it for a destination, at 08:00 of Monday 7 January 2030. */
fun planner(destination: SearchResult): ActivityController<PlannerActivity> {
    // setup() takes the activity through create, start, resume and visible. settle(100) lets its
    // first loading run before the time is set.
    val controller = Robolectric.buildActivity(PlannerActivity::class.java, PlannerActivity.createIntent(context, destination)).setup()
    settle(100)
    controller.get().planner().evaluateTimeUi(8, 0, 2030, 1, 7)
    return controller
}

/**
 * single() fails the test if the activity holds no PlannerFragment or more than one.
 */
fun PlannerActivity.planner() = supportFragmentManager.fragments.filterIsInstance<PlannerFragment>().single()

/** A tap on a place field ([R.id.departureEdit] or [R.id.destinationEdit]) and the place search's answer. */
fun PlannerActivity.choose(field: Int, place: SearchResult) {
    // A pending activity-for-result shows the place search opened. Without one, a second tap is
    // made, and checkNotNull fails the test if the search still did not open.
    findViewById<View>(field).performClick()
    // a tap while the results are up only hides them: the person taps again
    if (shadowOf(this).nextStartedActivityForResult == null) checkNotNull(findViewById<View>(field).performClick().let { shadowOf(this).nextStartedActivityForResult })
    // The answer goes straight to the fragment with request code 121 and the place as JSON under
    // "result", as a returning place search would send it.
    planner().onActivityResult(121, Activity.RESULT_OK, Intent().putExtra("result", toJson(place)))
}

/** The itinerary rows of the planner's results (the adapter's header and footer left out). */
fun PlannerActivity.itineraryRows(): List<View> {
    // A screen without the list gives no rows instead of failing.
    val list = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview) ?: return emptyList()
    // The list is measured and laid out at a fixed 1080 × 4000 px, so view holders are bound for
    // every row that fits.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    // Positions 1 to itemCount − 2 skip the header at 0 and the footer at the end. With 5 items
    // this maps positions 1, 2 and 3. No adapter counts as 2 items, giving an empty range. The !!
    // fails if a row did not fit in the 4000 px.
    return (1 until (list.adapter?.itemCount ?: 2) - 1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
}

/** Planned from Piazza Matteotti to Poetto, the first itinerary opened. */
fun plannedToPoetto(): ActivityController<PlannerActivity> {
    val controller = planner(poetto)
    val planner = controller.get()
    planner.choose(R.id.departureEdit, matteotti)
    planner.findViewById<View>(R.id.searchButton).performClick()
    // The adapter is only attached once the search has answered, so its presence marks the
    // results.
    settleUntil { planner.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview).adapter != null }
    planner.itineraryRows().first().performClick()
    settle(100)
    return controller
}

/** A trip followed by the assistant: its screen and its service, the service bound to the screen as the system does. */
class Trip(val screen: ActivityController<TripAssistantActivity>, val service: ServiceController<TripAssistantService>)

/** Accepts the itinerary in front (the permission granted) and starts what the app asks for: the assistant and its service. */
fun PlannerActivity.acceptItinerary(): Trip {
    /**
     * Both permissions are granted before the tap, so accepting leads straight to starting the
     * assistant.
     */
    shadowOf(app).grantPermissions(android.Manifest.permission.ACTIVITY_RECOGNITION, android.Manifest.permission.ACCESS_FINE_LOCATION)
    findViewById<View>(R.id.actionButton).performClick()
    var started: Intent? = null
    /**
     * Each round drains every activity started since the last check and keeps the latest, holding
     * the previous one when nothing new started. It waits until that activity is
     * TripAssistantActivity.
     */
    settleUntil { started = generateSequence { shadowOf(this).nextStartedActivity }.lastOrNull() ?: started
        started?.component?.className == TripAssistantActivity::class.java.name }
    /**
     * The service is built by hand and its binder registered for TripAssistantService's component,
     * so the screen's bindService is answered by this same instance.
     */
    val service = Robolectric.buildService(TripAssistantService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(context, TripAssistantService::class.java), service.get().onBind(null))
    /**
     * The screen is built from the intent the app actually started, so it gets that intent's
     * extras.
     */
    val screen = Robolectric.buildActivity(TripAssistantActivity::class.java, started).setup()
    /**
     * The service receives the intent the app started it with, using flags 0 and start id 1.
     */
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    settle(300)
    return Trip(screen, service)
}

/** The device at [lat], [lon] two seconds after the previous fix (the assistant's location interval). */
fun at(lat: Double, lon: Double) {
    // Advancing 2100 ms keeps consecutive locations more than the two-second interval apart.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
    val manager = context.getSystemService(LocationManager::class.java)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
        // The elapsed-realtime stamp comes from the same clock the looper advances, so the
        // location's age agrees with the app's clock.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    settle(300)
}

/** The host's JobScheduler, keeping the work given to a JobIntentService so that a test runs it as the system would. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class KeptJobs : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // The service's class name and intent are recorded, and the job still goes through the
        // default shadow.
        kept.add(job.service.className to work.intent)
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * Shared by every test through the companion. run() clears it, so each run replays only
         * the work recorded since the previous one.
         */
        val kept = ArrayList<Pair<String, Intent>>()

        /** Runs the kept work in the services it was given to. */
        @Suppress("UNCHECKED_CAST")
        fun run() {
            // onHandleWork is protected, so reflection opens it up for calling.
            val handle = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            // Iterating over a copy keeps work enqueued during handling from changing the list
            // being walked.
            for ((service, intent) in kept.toList()) {
                // Each recorded item gets a freshly built and created service instance of the
                // class it was given to.
                handle.invoke(Robolectric.buildService(Class.forName(service) as Class<JobIntentService>).create().get(), intent)
            }
            kept.clear()
        }
    }
}
