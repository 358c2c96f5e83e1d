package unnamed

import android.os.Looper
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.standins.standIns

/** Lines by type (RouteFragment under the Lines tab): each tab lists its own type's lines, and the search finds a line by name. */
@RunWith(RobolectricTestRunner::class)
class RouteFragmentTest {

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!condition() && System.currentTimeMillis() < end)
    }

    @Test
    fun eachTabListsItsTypesLinesAndTheSearchFindsOneByName() {
        standIns()
        AppStorage.getInstance().setOnboardingSeen(true)
        AppStorage.getInstance().markMandatoryLoginSeen()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemLines
        until { activity.supportFragmentManager.findFragmentById(R.id.container) is RouteFragment }
        val host = activity.supportFragmentManager.findFragmentById(R.id.container) as RouteFragment
        val pages = { host.childFragmentManager.fragments.filterIsInstance<RouteFragment>() }
        fun lines(page: RouteFragment) = (page.getAdapter() as? RouteListAdapter)?.filteredRoutes.orEmpty().map { it.displayName }
        val tabs = activity.findViewById<ViewPager>(R.id.view_pager)
        until { pages().size == 2 && lines(pages()[0]).isNotEmpty() }
        tabs.currentItem = 1
        until { lines(pages()[1]).isNotEmpty() }
        assertEquals(listOf("Piazza Matteotti - Poetto", "Ospedale Brotzu - Via Roma"), lines(pages()[0]).distinct())
        assertEquals(listOf("Cagliari - Decimomannu"), lines(pages()[1]).distinct())

        tabs.currentItem = 0
        val search = activity.findViewById<Toolbar>(R.id.my_toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("Poetto", false)
        until { lines(pages()[0]).distinct() == listOf("Piazza Matteotti - Poetto") }
        assertEquals(listOf("Piazza Matteotti - Poetto"), lines(pages()[0]).distinct())
    }
}
