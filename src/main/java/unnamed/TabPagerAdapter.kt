/*
 * Supplies five tutorial pages, each a TitleImageFragment with a title string and an illustration,
 * to a pager in fixed order.
 */
package unnamed

import it.fenvivo.generic.R

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

// Only the current fragment is resumed
class TabPagerAdapter(fm: FragmentManager):
    FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * All five fragments are created once here. getItem hands back these same instances and never
     * builds a new fragment for a position.
     */
    private val fragments = ArrayList<Fragment>(5)
    init {
        fragments.add(TitleImageFragment.newInstance(R.string.text_mobile8_tab1, R.drawable.ill_tutorial_phone))
        fragments.add(TitleImageFragment.newInstance(R.string.text_mobile8_tab2, R.drawable.ill_tutorial_pos))
        fragments.add(TitleImageFragment.newInstance(R.string.text_mobile8_tab3, R.drawable.ill_tutorial_entrance))
        fragments.add(TitleImageFragment.newInstance(R.string.text_mobile8_tab4, R.drawable.ill_tutorial_dress))
        fragments.add(TitleImageFragment.newInstance(R.string.text_mobile8_tab5, R.drawable.ill_tutorial_stadium))
    }

    override fun getItem(position: Int): Fragment {
        // Positions outside 0 to 4 throw IndexOutOfBoundsException.
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.count()
    }

    companion object

}
