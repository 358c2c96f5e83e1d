/*
 * Drives the favourites screen of MainActivity under Robolectric with a signed-in device. One
 * favourite is added on the server and another is kept only in the local box store. The second tab
 * is then opened and polled with until, calling Services.tick each round, until the list and the
 * server's favourites match. It then swipes the first row and polls again until that favourite is
 * gone from both.
 */
package it.fenvivo.generic.fragments

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.core.app.JobIntentService
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.start.DeviceJobScheduler
import it.fenvivo.generic.start.Services
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.AddFavouriteRequest
import unnamed.AppStorage
import unnamed.LoginRequest
import unnamed.standins.closeAll
import unnamed.standins.context
import unnamed.standins.http
import unnamed.standins.open
import unnamed.standins.run
import unnamed.standins.standIns
import unnamed.standins.until

/**
 * Favourite stops (SavedStopsFragment, the home screen's second tab, and FavouritesIntentService), signed in:
 * the list is synced with the server's (a favourite kept only on the device goes to the server), and a swiped
 * row leaves the list and the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceJobScheduler::class])
class SavedStopsFragmentTest {

    /**
     * JUnit runs this after every test method, whether it passed or failed.
     */
    @After
    fun close() = closeAll()

    /**
     * Sends a finger swipe to the child at position, which counts laid-out children, not adapter
     * positions. It is a down at x = 10 on the row's vertical centre, ten moves 30 px apart every
     * 10 ms, then an up at x = 310. The row travels 300 px to the right within 110 ms.
     */
    private fun RecyclerView.swipeRight(position: Int) {
        val row = getChildAt(position)
        // A fixed y keeps the gesture purely horizontal.
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, y, 0))
        for (step in 1..10) dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, 10f + step * 30, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 310f, y, 0))
    }

    @Test
    fun signedInTheServersFavouritesAreListedAndASwipedOneGoes() {
        // JobIntentService keeps the job scheduler it first met in a static; this test's device runs the work
        // handed to its own (as a new process would have it).
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        standIns()
        val storage = AppStorage.getInstance()
        storage.setOnboardingSeen(true)
        // The saved token signs this device in, both for the test's own requests below and for the
        // app's sync.
        storage.saveToken(run<TokenResponse>(LoginRequest("marco.pinna@example.org", "maestrale-17", context)))
        // From here S101 exists only on the server.
        run<Response>(AddFavouriteRequest("S101", context))
        val box = MyApplication.boxStore!!.boxFor(Stop::class.java)
        // Emptying the box first makes S107 the only local favourite. Its favouriteStateSaved =
        // false is what the sync must send to the server.
        box.removeAll()
        box.put(Stop().apply { stopId = "S107"; name = "Piazza Repubblica"; isFavourite = true; favouriteStateSaved = false })

        val activity = open(MainActivity::class.java)
        // The !! fails the test if the tab bar has fewer than two tabs.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // list() looks the RecyclerView up again on every call. It gives null while the fragment
        // or its view does not exist yet, so the polling below tolerates a screen still being
        // built.
        fun list() = activity.supportFragmentManager.fragments.single().childFragmentManager.fragments
            .filterIsInstance<SavedStopsFragment>().singleOrNull()?.view?.findViewById<RecyclerView>(R.id.recyclerview)
        // shown() reads each laid-out row's title. A missing list gives an empty list, not a
        // failure.
        fun shown() = (0 until (list()?.childCount ?: 0)).map { list()!!.getChildAt(it).findViewById<TextView>(R.id.row_title_tv).text.toString() }
        // onServer() reads the favourites straight from the server and keeps their stop_id values
        // as a set, so order and duplicates don't matter.
        fun onServer() = JsonParser.parseString(http("GET", "https://transit-api.example/api/v1/schedules/stops/favourites/").second)
            .asJsonObject.getAsJsonArray("results").map { it.asJsonObject.get("stop_id").asString }.toSet()
        // Both conditions must hold together: S107 has reached the server, and the list shows a
        // single row.
        until { Services.tick(); shown() == listOf("Piazza Matteotti") && onServer() == setOf("S101", "S107") }
        // These asserts report the actual values if the wait above ended without a match.
        assertEquals(listOf("Piazza Matteotti"), shown())
        assertEquals(setOf("S101", "S107"), onServer())

        // Row 0 is the only row. Removing it must empty the screen and delete S101 from the
        // server, while S107 stays there.
        list()!!.swipeRight(0)
        until { Services.tick(); shown().isEmpty() && onServer() == setOf("S107") }
        assertEquals(emptyList<String>(), shown())
        assertEquals(setOf("S107"), onServer())
    }
}
