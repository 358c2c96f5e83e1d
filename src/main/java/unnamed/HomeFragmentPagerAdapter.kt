/*
 * Supplies the two fixed home pages to a ViewPager2 and keeps the page-0 fragment so that the home
 * screen can reach it.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import it.fenvivo.generic.fragments.SavedStopsFragment

/**
 * The two pages under the home map: 0 = stops near the user or the map area (BusListFragment),
 * 1 = favourite stops (SavedStopsFragment).
 */
class HomeFragmentPagerAdapter(
    fragmentManager: FragmentManager,
    ctx: Context,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    /** The page-0 fragment, once the adapter has created it. */
    var busListFragment: BusListFragment? = null
        /**
         * Stays null until createFragment has built page 0, and is replaced if page 0 is built
         * again.
         */
        private set

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            BusListFragment().also { busListFragment = it }
        } else {
            // Every position other than 0 gives a new favourite-stops page.
            SavedStopsFragment.newInstance()
        }
    }
}
