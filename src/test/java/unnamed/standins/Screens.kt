/*
 * Test helpers that open activities, pump the main looper and set the servers' clock. open records
 * each controller and atTen records the servers it timed. closeAll, run after each test, undoes
 * both and waits for the app's thread pool to settle. until is the polling loop used by the tests
 * and by closeAll itself.
 */
package unnamed.standins

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Clock
import java.time.Duration
import java.time.ZonedDateTime
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.servers.StandInServers
import unnamed.ThreadPoolHolder

private val opened = ArrayList<ActivityController<*>>()
private var timed: StandInServers? = null

/** Starts [cls] as the system does (created, started, resumed, shown); [closeAll] ends it. */
fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(cls, intent).setup().also { opened.add(it) }.get()

/**
 * Ends what the test opened and waits for the app's background tasks, so that none of their broadcasts
 * (the broadcast manager outlives a test) reaches a later test; the stand-ins' clock is the system's again.
 */
fun closeAll() {
    // what the screens posted for later (a list re-filtered after half a second) runs while they are still there
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // runCatching lets every activity be torn down even when one of them fails to pause or stop.
    opened.forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
    // The pool has settled once nothing is queued and no task has completed for a while.
    val pool = ThreadPoolHolder.getExecutor()
    // -1 never equals a real completed count, so the first poll can never count as quiet.
    var completed = -1L
    var quiet = 0
    until {
        quiet = if (pool.queue.isEmpty() && pool.completedTaskCount == completed) quiet + 1 else 0
        completed = pool.completedTaskCount
        // This needs ten polls in a row with nothing queued and no new completion. If that never
        // happens, until gives up after 10 s and closeAll goes on anyway.
        quiet >= 10
    }
    timed?.let { it.network.clock = Clock.system(it.network.zone) }
}

/** The stand-ins read their timetables at 10:00 on a Monday. */
fun StandInServers.atMondayTen(): StandInServers = atTen(7)

/** The stand-ins read their timetables at 10:00 on [day] January 2030 (the 6th a Sunday, the 7th a Monday). */
fun StandInServers.atTen(day: Int): StandInServers = also {
    // A fixed clock never advances, so every read during the test sees this same instant until
    // closeAll puts the system clock back.
    network.clock = Clock.fixed(ZonedDateTime.of(2030, 1, day, 10, 0, 0, 0, network.zone).toInstant(), network.zone)
    timed = it
}

/** Runs the main looper, and the app's clock with it, until [condition] holds (at most 10 s). */
fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    do {
        // The real sleep lets background threads make progress, then the looper moves 50 ms of
        // virtual time so delayed posts fire. The condition is checked only after a first round,
        // and a timeout returns without failing.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    } while (!condition() && System.currentTimeMillis() < end)
}

/** [v] and the views under it. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The view that takes the clicks for [v]: itself or the nearest of its parents with a click listener. */
fun clickable(v: View): View = generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }
