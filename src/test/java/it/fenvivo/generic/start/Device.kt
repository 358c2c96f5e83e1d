/*
 * Runs Android services for StartApp the way the platform would, so that started, bound and
 * job-enqueued services really execute. The shadows at the end of the file hand startService,
 * bindService, unbindService and JobSchedulerImpl.enqueue to the Services object. Services posts
 * creation, starts and connections to the main looper, keeps per-service state in running and
 * per-connection state in bindings, and queues job work and finished-work callbacks for tick() to
 * apply. Nothing takes effect until the main looper is idled and tick() is called, so the host
 * must call both again and again. The Geocoder and GoogleApiAvailability shadows fix how the
 * device answers those two services.
 */
package it.fenvivo.generic.start

import android.app.ActivityThread
import android.app.Instrumentation
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowService

/**
 * The start command's device (README): services as Android runs them. A service that the app starts or binds is
 * created and started on the main thread, bound connections get its binder (onBind once an intent, onRebind on a bind
 * after onUnbind returned true), and it is destroyed once it is stopped and no connection that created it is left.
 * Work handed to the job scheduler for a JobIntentService is run by that service on a worker thread, as the scheduler
 * hands it over. [tick] does what is due; the start command calls it
 * while the app runs.
 */
object Services {
    /**
     * One bindService call. The intent is copied, so later changes by the caller don't alter
     * matching. connected turns true once the binder or a null binding has been delivered, and
     * only connected bindings count when deciding on onUnbind.
     */
    private class Binding(val component: ComponentName, val intent: Intent, val flags: Int, val executor: Executor?) {
        var connected = false
    }

    /**
     * State of one created service: started holds until a stop, startId counts onStartCommand
     * calls, busy counts runIn work not yet finished, and binders keeps each intent's onBind
     * result, keyed by FilterComparison, which ignores extras.
     */
    class Running(val controller: ServiceController<out Service>) {
        val service: Service get() = controller.get()
        var started = false
        var startId = 0
        var busy = 0
        val binders = HashMap<Intent.FilterComparison, IBinder?>()
        /** The intents whose clients all unbound and whose onUnbind returned true: the next bind calls onRebind. */
        val rebind = HashSet<Intent.FilterComparison>()
        /**
         * Each service has its own single daemon thread: its work runs one item at a time, in the
         * order given, and never keeps the JVM alive.
         */
        val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "service worker").apply { isDaemon = true } }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Kept in creation order, which is the order `screen` lists the running services in.
     */
    val running = LinkedHashMap<ComponentName, Running>()
    private val bindings = LinkedHashMap<ServiceConnection, Binding>()
    /**
     * The job scheduler shadow and the workers add to these two queues from other threads; only
     * tick() drains them.
     */
    private val jobWork = ConcurrentLinkedQueue<Pair<ComponentName, Intent>>()
    private val finished = ConcurrentLinkedQueue<() -> Unit>()

    /** The app's own service that [intent] names, or null. */
    fun resolve(intent: Intent): ComponentName? {
        val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return null
        // A service of another package resolves to null: start then returns Robolectric's own
        // recorded result, and bind returns false.
        return ComponentName(info.packageName, info.name).takeIf { it.packageName == app.packageName }
    }

    fun start(intent: Intent): ComponentName? {
        val component = resolve(intent) ?: return null
        // Creation and onStartCommand wait for the main looper, as on a device, while the
        // component is returned at once; each start adds one to startId, so two starts give ids 1
        // and 2.
        main.post {
            val r = create(component)
            r.started = true
            r.service.onStartCommand(intent, 0, ++r.startId)
        }
        return component
    }

    fun bind(intent: Intent, flags: Int, connection: ServiceConnection, executor: Executor?): Boolean {
        val component = resolve(intent) ?: return false
        bindings[connection] = Binding(component, Intent(intent), flags, executor)
        // Connects only when the service already runs or the flags hold BIND_AUTO_CREATE;
        // otherwise the binding waits, and create() connects it once something else creates the
        // service.
        main.post { if (component in running || flags and Context.BIND_AUTO_CREATE != 0) connect(connection) }
        return true
    }

    fun unbind(connection: ServiceConnection) {
        // An unknown connection is ignored; when its service no longer runs, the binding is only
        // forgotten.
        val b = bindings.remove(connection) ?: return
        val r = running[b.component] ?: return
        val key = Intent.FilterComparison(b.intent)
        // as Android does for each intent: its last client gone, onUnbind; true asks for onRebind at the next bind
        if (b.connected && bindings.values.none { it.connected && it.component == b.component && Intent.FilterComparison(it.intent) == key }) {
            if (r.service.onUnbind(b.intent)) r.rebind.add(key)
        }
        // Forgetting this binding may have removed the last thing that kept the service alive.
        destroyIfDone(b.component)
    }

    /** Runs [work] on the service's worker thread, the service created for it and kept while it runs. */
    fun runIn(component: ComponentName, work: (Service) -> Unit) {
        // create() returns the running instance if there is one; busy stops destroyIfDone from
        // destroying the service while its work is queued or running.
        val r = create(component)
        r.busy++
        r.worker.execute {
            try {
                work(r.service)
            } catch (e: Throwable) {
                println("!! ${component.shortClassName} crashed: $e")
                e.printStackTrace(System.out)
            }
            // The decrement is handed back to tick(), so running and bindings change only on the
            // thread that calls tick, never on the worker.
            finished.add { r.busy--; destroyIfDone(component) }
        }
    }

    fun enqueueJobWork(component: ComponentName, intent: Intent) {
        jobWork.add(component to intent)
    }

    /** Does what is due: job work handed over, services stopped by the app or by themselves, work finished. */
    fun tick() {
        while (true) {
            val (component, intent) = jobWork.poll() ?: break
            // onHandleWork is protected in androidx's JobIntentService, so it is reached by
            // reflection; every queued component is called as a JobIntentService.
            val handle = Class.forName("androidx.core.app.JobIntentService").getDeclaredMethod("onHandleWork", Intent::class.java)
            handle.isAccessible = true
            runIn(component) { handle.invoke(it, intent) }
        }
        // Services the app stopped with stopService are recorded by ShadowInstrumentation; each
        // one is drained through its private getNextStoppedService and stopped here.
        val instrumentation = Shadow.extract<ShadowInstrumentation>(ActivityThread.currentActivityThread().instrumentation)
        while (true) {
            val stopped = nextStopped.invoke(instrumentation) as Intent? ?: break
            resolve(stopped)?.let { stop(it) }
        }
        // Iterates over a copy, because stop() may remove entries from running.
        for ((component, r) in running.entries.toList()) {
            val shadow = shadowOf(r.service)
            if (!shadow.isStoppedBySelf) continue
            // Resetting the flag makes one stopSelf count once.
            selfStopped.setBoolean(shadow, false)
            // An id of 0, when none was recorded, always stops; an id stops only if it matches the
            // latest start, so after starts 1 and 2 a stopSelf(1) leaves the service running.
            val id = maxOf(shadow.stopSelfId, shadow.stopSelfResultId)
            if (id == 0 || id == r.startId) stop(component)
        }
        // Finished work is applied last, so a service that stopped and finished its work in the
        // same tick is destroyed in that tick.
        while (true) finished.poll()?.invoke() ?: break
    }

    private val nextStopped = ShadowInstrumentation::class.java.getDeclaredMethod("getNextStoppedService").apply { isAccessible = true }
    private val selfStopped = ShadowService::class.java.getDeclaredField("selfStopped").apply { isAccessible = true }

    /**
     * Builds the service and runs its onCreate once per component; any binding already waiting for
     * it is connected afterwards on the main looper.
     */
    private fun create(component: ComponentName): Running {
        running[component]?.let { return it }
        val cls = Class.forName(component.className).asSubclass(Service::class.java)
        val r = Running(Robolectric.buildService(cls, Intent().setComponent(component)).create())
        running[component] = r
        bindings.filterValues { it.component == component }.keys.forEach { main.post { connect(it) } }
        return r
    }

    private fun connect(connection: ServiceConnection) {
        val b = bindings[connection] ?: return
        // A connection is connected at most once until it unbinds.
        if (b.connected) return
        val r = create(b.component)
        val key = Intent.FilterComparison(b.intent)
        // the binder that onBind gave is kept while the service lives; a bind after onUnbind returned true calls onRebind
        if (key in r.binders && r.rebind.remove(key)) r.service.onRebind(b.intent)
        // onBind is called the first time an intent is bound; later binds of an equal intent get
        // the binder it returned.
        val binder = r.binders.getOrPut(key) { r.service.onBind(b.intent) }
        b.connected = true
        // A null binder is reported through onNullBinding instead of onServiceConnected.
        deliver(b) { if (binder != null) connection.onServiceConnected(b.component, binder) else connection.onNullBinding(b.component) }
    }

    private fun deliver(b: Binding, call: () -> Unit) {
        // Callbacks go to the executor given with bindService, else to the main looper.
        if (b.executor != null) b.executor.execute(call) else main.post(call)
    }

    private fun stop(component: ComponentName) {
        // Only clears started: a service that is bound or still at work lives on.
        running[component]?.started = false
        destroyIfDone(component)
    }

    /** Destroys a service that is not started, not at work and not bound by a connection that created it. */
    private fun destroyIfDone(component: ComponentName) {
        val r = running[component] ?: return
        if (r.started || r.busy > 0) return
        // Any binding made with BIND_AUTO_CREATE keeps the service, whether connected yet or not.
        if (bindings.values.any { it.component == component && it.flags and Context.BIND_AUTO_CREATE != 0 }) return
        running.remove(component)
        // connections left (made without BIND_AUTO_CREATE) hear that the service is gone, as Android tells them
        for ((connection, b) in bindings.entries.toList().filter { it.value.component == component }) {
            bindings.remove(connection)
            if (b.connected) deliver(b) { connection.onServiceDisconnected(component); connection.onBindingDied(component) }
        }
        // The worker is shut down before onDestroy; work is never pending here, since busy is 0.
        r.worker.shutdown()
        r.controller.destroy()
    }
}

/** Android's side of startService, bindService and unbindService: [Services] runs them. */
@Implements(Instrumentation::class)
class DeviceInstrumentation : ShadowInstrumentation() {
    /**
     * Robolectric still records the start, so code that reads the started services sees it; a
     * service outside the app returns only that recorded result.
     */
    override fun startService(intent: Intent): ComponentName? {
        val recorded = super.startService(intent)
        return Services.start(intent) ?: recorded
    }

    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean =
        Services.bind(intent, flags, connection, null)

    override fun bindService(intent: Intent, flags: Int, executor: Executor, connection: ServiceConnection): Boolean =
        Services.bind(intent, flags, connection, executor)

    override fun unbindService(connection: ServiceConnection) = Services.unbind(connection)
}

/** The job scheduler: work enqueued for a JobIntentService goes to [Services], which runs it. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class DeviceJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // The work goes to Services and is also passed to the default shadow, which keeps its own
        // record of it.
        Services.enqueueJobWork(job.service, work.intent)
        return super.enqueue(job, work)
    }
}

/** A device without a geocoding backend: every look-up fails as Android's own Geocoder fails then. */
@Implements(Geocoder::class)
class NoGeocodingBackend {
    /**
     * Both look-ups throw, so the app always takes its path for a failed geocoding.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        throw IOException("Service not Available")

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        throw IOException("Service not Available")
}

/** A device with Google Play services installed and up to date. */
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}
