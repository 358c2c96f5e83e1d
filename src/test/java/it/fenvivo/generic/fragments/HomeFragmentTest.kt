package it.fenvivo.generic.fragments

import android.app.Activity
import android.content.Intent
import android.os.Looper
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.activities.PlacesAutocompleteActivity
import it.fenvivo.generic.activities.PlannerActivity
import it.fenvivo.generic.model.planner.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xms.g.maps.model.LatLng
import unnamed.AppStorage
import unnamed.toJson2
import unnamed.standins.standIns

/** The home screen (HomeFragment in MainActivity): its search header opens the place search, whose pick opens the planner. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private fun home(): MainActivity {
        standIns()
        AppStorage.getInstance().setOnboardingSeen(true)
        AppStorage.getInstance().markMandatoryLoginSeen()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun headerOpensPlaceSearchAndItsPickThePlanner() {
        val activity = home()
        val header = activity.supportActionBar!!.customView
        assertEquals(R.id.tv_title_search, header.id)
        header.performClick()
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PlacesAutocompleteActivity::class.java.name, search.intent.component!!.className)

        val place = SearchResult("P1", "Bastione di Saint Remy", "Cagliari", LatLng(39.2172, 9.116), null, "poi").toJson2()
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra("result", place))
        assertEquals(PlannerActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }
}
