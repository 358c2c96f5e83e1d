/*
 * Pager with two fixed tabs, each a `PurchasesFragment`. Position 0 holds `newInstance(true)`
 * titled `recent_future`, and any other position holds `newInstance(false)` titled
 * `recent_expired`.
 */
package unnamed

import it.fenvivo.generic.R

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import it.fenvivo.generic.fragments.PurchasesFragment

internal class TabsPagerAdapter(fm: FragmentManager, private val context: Context) :
    // 1: only the current fragment is resumed
    FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val pageCount: Int = 2

    /**
     * Both fragments are created once with the adapter, so `getItem` returns the same instances
     * every time it is called.
     */
    private var firstFragment: PurchasesFragment = PurchasesFragment.newInstance(true) as PurchasesFragment
    private var secondFragment: PurchasesFragment = PurchasesFragment.newInstance(false) as PurchasesFragment

    override fun getItem(position: Int): Fragment {
        return if (position == 0) firstFragment else secondFragment
    }

    override fun getCount(): Int {
        return pageCount
    }

    /**
     * Any position other than 0 gets the expired title, matching `getItem`.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) context.getString(R.string.recent_future) else context.getString(R.string.recent_expired)
    }

}
