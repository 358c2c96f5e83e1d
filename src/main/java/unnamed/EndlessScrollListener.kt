package unnamed

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Load-more trigger for a RecyclerView. Fires onLoadMore once per growth of the item count: after
 * a call, loading stays true until itemCount rises, so repeated scroll events don't request the
 * same page twice.
 */
abstract class EndlessScrollListener(layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private var visibleThreshold = 2

    // The current offset index of data you have loaded
    private var currentPage: Int = 1

    // The total number of items in the dataset after the last load
    private var previousTotalItemCount: Int = 0

    // True if we are still waiting for the last set of data to load.
    private var loading = true

    // Sets the starting page index
    private val startingPageIndex: Int = 1

    // Store a member reference to the layout manager
    private var layoutManager: RecyclerView.LayoutManager = layoutManager

    /**
     * Returns the largest entry, e.g. [7, 9, 8] gives 9. An empty array returns 0, since the loop
     * body never runs.
     */
    fun findMaxPosition(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (index in 0..((lastVisibleItemPositions.size - 1))) {
            maxSize = if (index == 0) {
                lastVisibleItemPositions[index]
            } else if (lastVisibleItemPositions[index] > maxSize) {
                lastVisibleItemPositions[index]
            } else {
                maxSize
            }
        }

        return maxSize
    }

    fun reset() {
        this.currentPage = this.startingPageIndex
        this.previousTotalItemCount = 0
        this.loading = true
    }

    /**
     * Order matters: the shrink check runs before the growth check, so a replaced, shorter list
     * clears loading and can trigger page 2 at once.
     */
    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount: Int = layoutManager.itemCount
        var lastVisibleItemPosition: Int = 0

        val mLayoutManager = layoutManager

        // StaggeredGridLayoutManager is checked first; it reports one last position per span, so
        // the maximum is taken.
        if (mLayoutManager is StaggeredGridLayoutManager) {
            val lastVisibleItemPositions = mLayoutManager.findLastVisibleItemPositions(null)
            // get maximum element within the list
            lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions)
        } else if (mLayoutManager is GridLayoutManager) {
            // GridLayoutManager extends LinearLayoutManager, so this branch and the next do the
            // same thing; either order works.
            lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition()
        } else if (mLayoutManager is LinearLayoutManager) {
            lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition()
        }

        // If the total item count has dropped, assume the list is invalidated
        // and reset the page and the item count
        if (totalItemCount < this.previousTotalItemCount) {
            this.currentPage = this.startingPageIndex
            this.previousTotalItemCount = totalItemCount
            this.loading = false
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            // The page is incremented before the call, so the first request after reset asks for
            // startingPageIndex + 1.
            currentPage++
            onLoadMore(currentPage, totalItemCount, view)
            loading = true
        }
    }

    // Defines the process for actually loading more data based on page

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    companion object

}
