/*
 * Swipe-to-refresh layout that decides whether its content can scroll by asking the first child
 * that is a ViewGroup, or the last child if none is.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class NestedSwipeRefreshLayout(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context, attrs) {

    override fun canScrollVertically(direction: Int): Boolean {
        lateinit var child: View
        if (childCount > 0) {
            var firstPossibleChildIndex = 0
            var found = false
            while (!found) {
                child = getChildAt(firstPossibleChildIndex)
                // Skips non-ViewGroup children such as the library's refresh spinner image; with
                // children [ImageView, RecyclerView], index 1 is chosen.
                if (child is ViewGroup || firstPossibleChildIndex + 1 >= childCount) found = true else firstPossibleChildIndex++
            }
        }
        return child.canScrollVertically(direction)
    }

    override fun canChildScrollUp(): Boolean {
        return canScrollVertically(-1)
    }

}
