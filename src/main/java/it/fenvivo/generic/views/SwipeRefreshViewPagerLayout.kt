/*
 * Holds a ViewPager whose adapter is a FragmentStatePagerAdapter, and lets the fragment on the
 * current page decide whether the pull-to-refresh gesture may start. setPager() must be called
 * first; until then canChildScrollUp() returns false.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import unnamed.ResponseCallback

/**
 * [SwipeRefreshLayout] contenuto in un [ViewPager]: [canChildScrollUp] chiede
 * al fragment della pagina corrente se può ancora scorrere verso l'alto.
 */
class SwipeRefreshViewPagerLayout
(context : Context, set : AttributeSet) : SwipeRefreshLayout(context, set)
{
    private var pager : ViewPager? = null

    // Returns false when there is no pager, no adapter, or the current page's item is not a
    // ResponseCallback, so refresh is then allowed. An adapter of any other type makes the cast
    // throw ClassCastException.
    override fun canChildScrollUp() : Boolean
    {
        return pager?.let()
        {
            if (it.adapter != null)
                ((it.adapter as FragmentStatePagerAdapter)
                    .getItem(it.currentItem) as? ResponseCallback)?.canScrollUp() ?: false
            else
                false
        } ?: false
    }

    fun setPager(pg : ViewPager)
    {
        pager = pg
    }

}
