/*
 * Pages through route types with one tab per entry, building a RouteFragment for each in the init
 * block in the same order, so a position indexes both routeTypes and innerFragments. Page titles
 * come from each route type's name, and only the visible page is resumed.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class RouteTypePagerAdapter(
    fragmentManager: FragmentManager,
    ctx: Context,
    val routeTypes: ArrayList<RouteType>
) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val innerFragments: ArrayList<RouteFragment>

    init {
        innerFragments = ArrayList<RouteFragment>(routeTypes.size)
        for (c in routeTypes) {
            var df = RouteFragment.newInstance(routeType = c) as RouteFragment
            innerFragments.add(df)
        }
    }

    override fun getItem(position: Int): Fragment {
        return innerFragments[position]
    }

    override fun getCount(): Int {
        return routeTypes.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return routeTypes[position].name
    }

    companion object
}
