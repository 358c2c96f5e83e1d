/*
 * Supplies the two pages of a ViewPager2: position 0 shows a home page and any other position
 * shows saved stops. Each created page is kept in a field, so firstFragment lets callers reach the
 * home page that was built last.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import it.fenvivo.generic.fragments.HomeFragment
import it.fenvivo.generic.fragments.SavedStopsFragment

class TabPagerAdapter2(fragmentManager: FragmentManager, ctx: Context, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager,lifecycle)
{
    companion object

    var firstFragment: HomeFragment? = null
        private set
    private var secondFragment: SavedStopsFragment? = null

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            val pagedListFragment = HomeFragment.createInstance() as HomeFragment
            // Overwritten whenever the pager recreates page 0, and stays null until then.
            firstFragment = pagedListFragment
            pagedListFragment
        } else {
            val savedStopsFragment = SavedStopsFragment.newInstance() as SavedStopsFragment
            secondFragment = savedStopsFragment
            savedStopsFragment
        }
    }

    override fun getItemCount(): Int {
        return 2
    }

    /**
     * stable ids 1 and 2 must match containsItem, or FragmentStateAdapter would discard saved
     * fragment state.
     */
    override fun getItemId(position: Int): Long {
        return if (position == 0)
            1L
        else
            2L
    }

    override fun containsItem(itemId: Long): Boolean {
        // Only ids 1 and 2 are live; any other id is treated as a removed page.
        return itemId == 1L || itemId == 2L
    }
}
