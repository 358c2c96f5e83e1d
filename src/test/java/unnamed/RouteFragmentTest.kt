/*
 * Opens MainActivity with onboarding and the mandatory login already marked as seen, selects the
 * Lines item in the bottom bar, and checks the two child RouteFragment pages of the host
 * RouteFragment. Each page's line names come from its RouteListAdapter's filteredRoutes with
 * duplicates removed, so the assertions compare names rather than rows. A query typed into the
 * toolbar search then narrows the first page.
 */
package unnamed

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.standins.closeAll
import unnamed.standins.open
import unnamed.standins.standIns
import unnamed.standins.until

/** Lines by type (RouteFragment under the Lines tab): each tab lists its own type's lines, and the search finds a line by name. */
@RunWith(RobolectricTestRunner::class)
class RouteFragmentTest {

    @After
    fun close() = closeAll()

    @Test
    fun eachTabListsItsTypesLinesAndTheSearchFindsOneByName() {
        standIns()
        AppStorage.getInstance().setOnboardingSeen(true)
        AppStorage.getInstance().markMandatoryLoginSeen()
        val activity = open(MainActivity::class.java)
        activity.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemLines
        until { activity.supportFragmentManager.findFragmentById(R.id.container) is RouteFragment }
        val host = activity.supportFragmentManager.findFragmentById(R.id.container) as RouteFragment
        val pages = { host.childFragmentManager.fragments.filterIsInstance<RouteFragment>() }
        // Returns an empty list while a page has no RouteListAdapter, so the conditions passed to
        // until stay false instead of throwing.
        fun lines(page: RouteFragment) = (page.getAdapter() as? RouteListAdapter)?.filteredRoutes.orEmpty().map { it.displayName }.distinct()
        val tabs = activity.findViewById<ViewPager>(R.id.view_pager)
        // Both pages must exist and the first must have lines. The second tab's lines are awaited
        // only after that tab is selected.
        until { pages().size == 2 && lines(pages()[0]).isNotEmpty() }
        tabs.currentItem = 1
        until { lines(pages()[1]).isNotEmpty() }
        assertEquals(listOf("Piazza Matteotti - Poetto", "Ospedale Brotzu - Via Roma"), lines(pages()[0]))
        assertEquals(listOf("Cagliari - Decimomannu"), lines(pages()[1]))

        tabs.currentItem = 0
        val search = activity.findViewById<Toolbar>(R.id.my_toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("Poetto", false)
        until { lines(pages()[0]) == listOf("Piazza Matteotti - Poetto") }
        assertEquals(listOf("Piazza Matteotti - Poetto"), lines(pages()[0]))
    }
}
