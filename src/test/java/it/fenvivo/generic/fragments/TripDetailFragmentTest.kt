/*
 * Drives MainActivity from the lines tab into a trip's detail screen and checks two behaviours
 * there. The first test starts on a day the line does not run, checks that only the no-service
 * message is shown, then opens the date picker from the next-date button, moves it one day and
 * checks that the chosen day's trip and title replace the message. The second counts RoutePersist
 * rows in the app's box store and checks that the favourite action adds one row on the first visit
 * and removes it on the second. Both tests set the onboarding and mandatory-login flags in
 * AppStorage before opening the activity.
 */
package it.fenvivo.generic.fragments

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.activities.text
import it.fenvivo.generic.model.infomobile.persistable.RoutePersist
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.AppStorage
import unnamed.standins.atTen
import unnamed.standins.clickable
import unnamed.standins.closeAll
import unnamed.standins.open
import unnamed.standins.standIns
import unnamed.standins.until

/** A line's trip detail on a day it doesn't run (job D2): the date choice opens on the next service day, and a day chosen shows its trip. */
@RunWith(RobolectricTestRunner::class)
class TripDetailFragmentTest {

    /**
     * JUnit runs this after every test, including a failing one.
     */
    @After
    fun close() = closeAll()

    @Test
    fun theDateChoiceOpensOnTheNextServiceDayAndShowsTheDayChosen() {
        standIns().atTen(6) // a Sunday: line 5 runs Monday to Saturday
        AppStorage.getInstance().setOnboardingSeen(true)
        AppStorage.getInstance().markMandatoryLoginSeen()
        val activity = open(MainActivity::class.java)
        activity.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemLines
        // Searches the whole window's view tree, so text in the toolbar or in fragments counts.
        // Callers treat null as not shown yet.
        fun text(s: String) = activity.window.decorView.text(s)
        until { text("Via Roma") != null }
        clickable(text("Via Roma")!!).performClick()
        until { text("No service today. Next available date: 07/01/2030") != null }
        // Both messages could be laid over each other, so this checks that the no-service text is
        // the only message present.
        assertNull(text("No data available for this trip")) // one message, not one over another

        // getLatestDialog returns the most recently shown dialog, so the picker must be the last
        // dialog this click opened.
        activity.findViewById<TextView>(R.id.bt_next_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 0 here is the same month the message shows as
        // 01.
        assertEquals(Triple(2030, 0, 7), picker.datePicker.let { Triple(it.year, it.month, it.dayOfMonth) })
        picker.datePicker.updateDate(2030, 0, 8)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { text("06:15") != null }
        assertNull(text("No service today. Next available date: 07/01/2030"))
        // The title shows the picked day in day/month/year form, with the zero-based month 0
        // written as 01.
        assertEquals("08/01/2030", activity.supportActionBar!!.title.toString())
    }

    @Test
    fun aRouteMadeFavouriteIsUnmadeWhenItsDetailIsOpenedAgain() {
        standIns().atTen(7)
        AppStorage.getInstance().setOnboardingSeen(true)
        AppStorage.getInstance().markMandatoryLoginSeen()
        // Taken before the activity opens, so both checks hold relative to whatever rows the box
        // already contains.
        val routes = MyApplication.boxStore!!.boxFor(RoutePersist::class.java)
        val before = routes.count()
        val activity = open(MainActivity::class.java)
        activity.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemLines
        fun text(s: String) = activity.window.decorView.text(s)
        // Invokes the favourite item through the toolbar's menu with flags 0, without touching any
        // view.
        fun tapFavourite() = activity.findViewById<Toolbar>(R.id.my_toolbar).menu.performIdentifierAction(R.id.menu_favorite, 0)
        until { text("Via Roma") != null }
        clickable(text("Via Roma")!!).performClick()
        // Waits for the tagged fragment to be resumed so its menu item is present before the tap.
        until { activity.supportFragmentManager.findFragmentByTag("TripDetailFragment")?.isResumed == true }
        tapFavourite()
        assertEquals(before + 1, routes.count())

        activity.onBackPressed()
        // The detail fragment must be gone and the list shown again before the same row is opened
        // a second time.
        until { activity.supportFragmentManager.findFragmentByTag("TripDetailFragment") == null && text("Via Roma") != null }
        clickable(text("Via Roma")!!).performClick()
        until { activity.supportFragmentManager.findFragmentByTag("TripDetailFragment")?.isResumed == true }
        tapFavourite()
        // The second tap on the same route removes its row, bringing the count back to its
        // starting value.
        assertEquals(before, routes.count())
    }
}
