/*
 * Drives MainActivity from its first screen to the tracker sheet and checks the opt-in on that
 * sheet. Onboarding and the mandatory login are marked seen before the activity is built. The
 * Activities tab is then selected and the tracker menu item pressed. The sheet, found by its
 * fragment tag, must show the opt-in title and the privacy conditions, and ticking its box must
 * store the tracking consent in AppStorage.
 */
package it.fenvivo.generic.planner

import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppStorage
import unnamed.TrackerHomeDialogFragment
import unnamed.standins.context
import unnamed.standins.standIns

/** The tracker sheet's opt-in (job F6): TrackerFromHomeHeaderView and TrackerConditionsView, whose box is the consent to share the trips. */
@RunWith(RobolectricTestRunner::class)
class TrackerDialogTest {

    @Test
    fun theTrackerSheetAsksToShareTheTrips() {
        standIns()
        // Both flags are stored before buildActivity, so MainActivity finds them from its very
        // first setup.
        AppStorage.getInstance().apply { setOnboardingSeen(true); markMandatoryLoginSeen() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemActivities
        // Gives the tab change time to take effect before the tab's menu item is clicked.
        settle(100)
        shadowOf(main).clickMenuItem(R.id.tracker_location_info)
        settle(100)
        // Looked up by the tag it was shown with; requireView() fails the test if the sheet has no
        // view yet.
        val sheet = (main.supportFragmentManager.findFragmentByTag("TrackerHomeDialogFragment") as TrackerHomeDialogFragment).requireView()
        assertEquals(context.getString(R.string.tracker_opt_in_title), sheet.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(sheet.findViewById<TextView>(R.id.conditionsText).text.toString().startsWith("I accept the privacy policy"))
        // No settle follows the click: the consent is expected in AppStorage as soon as the box is
        // toggled.
        sheet.findViewById<CheckBox>(R.id.conditionsCheckBox).performClick()
        assertEquals(true, AppStorage.getInstance().trackingConsent)
    }
}
