/*
 * Runs a whole guided trip against the servers that standIns() starts. Before each test,
 * plannedToPoetto().get().acceptItinerary() leaves a Trip holding the assistant screen and its
 * service. After each test the service is destroyed while the tracker is still initialised, and
 * KeptJobs is emptied. The helpers read the indication text, answer the dialog in front, stop the
 * trip through the menu, list the service's windows and read the travel records from the tracking
 * server. Each test moves the device with at() along line1 and checks the screen, the speech, the
 * closed record and its distance, the history list or the overlay bubble.
 */
package it.fenvivo.generic.planner

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.activities.TripAssistantActivity
import it.fenvivo.generic.fragments.TripAssistantFragment
import it.fenvivo.generic.model.planner.tripassistant.tracker.TrackerManager
import it.fenvivo.generic.views.AlertView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import unnamed.AppStorage
import unnamed.RegistrationListFragment
import unnamed.standins.context
import unnamed.standins.http
import unnamed.standins.standIns

/**
 * From an itinerary of the planner to a closed travel record: confirming starts the trip assistant and its service
 * (job E2), the guided trip as the device moves (F1, F2), ending it closes the leg and the record at the tracking
 * stand-in, which has the positions RegisterPositionsWorker sent, and the travel history lists it (F3, F4), the bubble
 * back to the assistant (F5).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptJobs::class])
class TripAssistantTest {
    /**
     * Set anew before each test; screen and service are driven through their lifecycle calls (get,
     * pause, stop, start, resume, destroy).
     */
    private lateinit var trip: Trip
    /**
     * Read through the controller on every use, so it always gives the activity the controller
     * holds now.
     */
    private val screen get() = trip.screen.get()
    private fun indication() = screen.findViewById<TextView>(R.id.indicationText).text.toString()
    /** The dialog in front answered OK. */
    private fun ok() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the effects of the OK button run before the test goes on.
        settle(50)
    }

    /** The menu's stop, confirmed. */
    private fun stop() {
        // Stopping asks for confirmation, so the menu click is always followed by ok().
        shadowOf(screen).clickMenuItem(R.id.menu_stop_trip)
        ok()
    }

    /**
     * The windows added through the service's own WindowManager: the bubble appears there while
     * the screen is away.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(trip.service.get().getSystemService(WindowManager::class.java)).views
    /**
     * The first travel_distance number in the records' JSON, or 0 while there is none yet; for
     * example "travel_distance":4521 gives 4521.
     */
    private fun distance() = Regex("\"travel_distance\":(\\d+)").find(records())?.groupValues?.get(1)?.toInt() ?: 0
    /**
     * Only the response body, the second of the pair that http returns, is used.
     */
    private fun records() = http("GET", "https://api.example/api/v1/tracking/travel_record/").second

    @Before
    fun startTrip() {
        standIns()
        startWorkManager()
        trip = plannedToPoetto().get().acceptItinerary()
    }

    @After
    fun endTrip() {
        // KeptJobs keeps its jobs in a shared list, so it is cleared here; otherwise jobs would
        // carry over into the next test.
        if (TrackerManager.isInitialized) trip.service.destroy()
        KeptJobs.kept.clear()
    }

    @Test
    fun confirmingTheItineraryStartsTheAssistantAndItsTracker() {
        assertTrue(screen.supportFragmentManager.fragments.single() is TripAssistantFragment)
        assertTrue(TrackerManager.isInitialized)
        assertEquals("Piazza Matteotti\nGo to this stop and take line Piazza Matteotti - Poetto", indication())
        // The record is created in the background: the test waits until an id beginning with TR
        // shows up, then checks that it is still open.
        settleUntil { records().contains("\"id\":\"TR") }
        assertTrue(records().contains("\"is_over\":false"))
    }

    @Test
    fun theIndicationsFollowTheDeviceAndVoiceAndStopWork() {
        at(line1[0].first, line1[0].second)
        assertEquals("Take line Piazza Matteotti - Poetto", indication())
        // The TextToSpeech instance the app made last speaks each new indication; its shadow keeps
        // the last spoken text and whether speech was stopped.
        val voice = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("Take line Piazza Matteotti - Poetto", shadowOf(voice).lastSpokenText)
        at(line1[1].first, line1[1].second)
        // Passing an intermediate stop shows a note that names the line and that stop.
        assertEquals("Note:\nPiazza Matteotti - Poetto\nPiazza Garibaldi", indication())
        line1.drop(2).forEach { at(it.first, it.second) }
        assertEquals("Poetto Ospedale Marino\nGet off here, then\nWalk for 1 min", indication())

        // One tap mutes the assistant: the volume setting goes off in AppStorage and the speech in
        // progress stops.
        screen.findViewById<View>(R.id.volume).performClick()
        assertFalse(AppStorage.getInstance().isAssistantVolumeOn)
        assertTrue(shadowOf(voice).isStopped)

        stop()
        assertTrue(screen.isFinishing)
        // The expected class is built from the activity's name by swapping its package tail, which
        // gives it.fenvivo.generic.services.TripAssistantService.
        assertEquals(TripAssistantActivity::class.java.name.replace("activities.TripAssistantActivity", "services.TripAssistantService"),
            shadowOf(context as Application).nextStoppedService.component!!.className)
    }

    @Test
    fun endingTheTripClosesItsLegAndRecordWithThePositionsSent() {
        line1.forEach { at(it.first, it.second) }
        settleUntil { distance() > 4000 } // the six positions sent
        stop()
        // Destroying the service hands the closing job to KeptJobs, which only keeps it, so the
        // record can be checked still open before KeptJobs.run() closes it.
        trip.service.destroy()
        assertEquals(listOf("it.fenvivo.generic.services.CloseLegAndTravelRecordIntentService"), KeptJobs.kept.map { it.first })
        // The kept intent carries the travel record id and the leg's user activity id that the
        // closing job works on.
        val (record, leg) = KeptJobs.kept[0].second.let { it.getStringExtra("key_travel_record_id")!! to it.getStringExtra("key_user_activity_id")!! }
        assertTrue(records().contains("\"id\":\"$record\""))
        KeptJobs.run()
        assertTrue(records().contains("\"is_over\":true"))
        val distance = distance()
        assertTrue("$distance m", distance in 4000..5500)
        assertEquals(400, http("POST", "https://api.example/api/v1/tracking/user_activity/$leg/end/", "{}").first) // already ended

        // the travel history, from the Activities tab
        AppStorage.getInstance().apply { setOnboardingSeen(true); markMandatoryLoginSeen() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // onAddRequested opens the travel history, a RegistrationListFragment, whose list fills
        // once the records load.
        main.onAddRequested()
        fun list() = main.supportFragmentManager.fragments.filterIsInstance<RegistrationListFragment>().singleOrNull()?.view?.findViewById<RecyclerView>(R.id.recyclerview)
        settleUntil { list()?.adapter?.itemCount ?: 0 > 0 }
        val list = list()!!
        // The list is measured and laid out by hand, so its first row gets a view holder.
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        // The row shows the distance divided by 100 with integer division: 4521 m gives 45.
        assertEquals(context.getString(R.string.travel_record_points, distance / 100),
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.pointsText).text.toString())
    }

    @Test
    fun theBubbleOverOtherAppsBringsTheAssistantBack() {
        settle(3100) // the screen asks for the overlay permission (request 477)
        ok()
        // generateSequence drains every activity the screen started and keeps the last one, which
        // must be the overlay settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, generateSequence { shadowOf(screen).nextStartedActivity }.last().action)
        // Allows the overlay as if the user had allowed it in the settings.
        ShadowSettings.setCanDrawOverlays(true)

        trip.screen.pause().stop()
        trip.service.get().onUnbind(Intent()) // the screen, the service's only client, unbound
        // With the screen unbound and the overlay allowed, the service shows exactly one AlertView
        // bubble; tapping it starts TripAssistantActivity again.
        val bubble = windows().filterIsInstance<AlertView>().single()
        bubble.performClick()
        assertEquals(TripAssistantActivity::class.java.name, shadowOf(context as Application).nextStartedActivity.component!!.className)

        // Binding again takes the bubble away.
        trip.service.get().onRebind(Intent())
        assertTrue(windows().none { it is AlertView })
        at(line1[0].first, line1[0].second) // the direction changed while the screen was away
        // Back in front, the screen must show the indication reached while it was away, not the
        // one it showed before.
        trip.screen.start().resume()
        assertEquals("Take line Piazza Matteotti - Poetto", indication())
    }
}
