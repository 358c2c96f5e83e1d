/*
 * Base for list screens that load data page by page into a RecyclerView, with pull-to-refresh,
 * loading more as the user scrolls and optional swipe-to-delete. Subclasses supply the layout,
 * views, adapter and loadPage, and onViewCreated wires them together. There, an endless-scroll
 * listener calls loadPage(page) while the more-pages flag is set. Refresh and resume reset that
 * listener and load page one again. Pause stores the first visible row, so a resume that keeps the
 * adapter can scroll back to it. Swipe drawing uses the delete bitmap built in onCreate, so
 * onCreate must run before any swipe.
 */
package unnamed

import it.fenvivo.generic.R

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.turingtechnologies.materialscrollbar.AlphabetIndicator
import com.turingtechnologies.materialscrollbar.DragScrollBar

import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.views.SmartRecyclerView

abstract class PagedListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, ResponseCallback {

    /**
     * First visible row saved by onPause; onResume uses it once and then resets it to 0.
     */
    private var savedScrollPosition: Int = 0
    /**
     * Both flags are volatile, so a value written on one thread is seen by reads on other threads.
     */
    @Volatile
    private var loading = false
    protected var scrollListener: EndlessScrollListener? = null
    private lateinit var deleteBitmap: Bitmap
    @Volatile
    private var hasMoreFlag = false
    /**
     * One Paint is reused for every swipe frame rather than allocated on each draw.
     */
    private val backgroundPaint = Paint()

    abstract fun getLayoutId(): Int

    abstract fun getEmptyViewId(): Int

    abstract fun getSmartRecyclerView(): SmartRecyclerView?

    abstract fun isDataLoaded(): Boolean

    /**
     * Called with the default page 1 for a full reload and with the listener's page number when
     * scrolling loads more.
     */
    abstract fun loadPage(page: Int = 1)

    override fun onTaskFinished(taskTag: String, response: Response?, responseCode: Int) {}

    abstract fun isRefreshEnabled(): Boolean

    abstract fun getAdapter(): RecyclerView.Adapter<*>?

    open fun shouldAddDivider(): Boolean = true

    protected abstract fun isSwipeToDeleteEnabled(): Boolean

    protected abstract fun isSwipeable(position: Int): Boolean

    /**
     * Runs on a swipe before the adapter removes the row, so the position still points at the
     * dismissed item.
     */
    protected open fun onItemDismissed(position: Int) {}

    abstract fun getRefreshLayout(): SwipeRefreshLayout?

    override fun onRefresh() {
        // Pull-to-refresh restarts from page one: the scroll listener's state is reset before
        // loadPage() runs with its default page.
        clearScrollListener()
        pendingErrorToast = true
        loadPage()
    }

    /**
     * For a load from page one that has just started: resets the endless-scroll counter and,
     * optionally, shows the wait dialog. It starts no request itself (its caller runs it from
     * onTaskStarted, so a new request here would cancel the one starting).
     */
    fun resetAndLoad(showLoading: Boolean = false) {
        clearScrollListener()
        if (showLoading) showLoading()
    }

    public override fun onResume() {
        super.onResume()
        // A missing adapter, or isDataLoaded() returning true, leads to a fresh page-one load.
        // Otherwise the existing adapter is reattached and the list scrolls back to the row saved
        // in onPause.
        if (getAdapter() == null || isDataLoaded()) {
            clearScrollListener()
            loadPage()
        } else {
            setupAdapter()
            getSmartRecyclerView()?.recyclerView?.getLayoutManager()?.scrollToPosition(savedScrollPosition)
        }
        // Cleared so that a later resume without a pause in between does not jump back to an old
        // position.
        savedScrollPosition = 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getSmartRecyclerView()?.setEmptyView(getEmptyViewId())
        getRefreshLayout()?.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryDark
        )
        getRefreshLayout()?.setOnRefreshListener(this)

        // Pull-to-refresh stays disabled unless the subclass enables it, though the refresh
        // listener is still attached.
        getRefreshLayout()?.isEnabled = isRefreshEnabled()
        val layoutManager = LinearLayoutManager(getAttachedContext(), RecyclerView.VERTICAL, false)
        getSmartRecyclerView()?.recyclerView?.setLayoutManager(layoutManager)
        // The listener asks for a page only while isHasMore() is true, and marks the fragment as
        // loading before calling loadPage(page).
        scrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (isHasMore()) {
                    setLoading(true)
                    Logger.d("EndlessRecyclerViewScrollListener", "Request page: ${page}")
                    loadPage(page)
                }
            }
        }
        // scrollListener was assigned just above, so the non-null assertion holds here.
        getSmartRecyclerView()?.recyclerView?.addOnScrollListener(scrollListener!!)
        if (shouldAddDivider()) {
            getSmartRecyclerView()?.recyclerView?.addItemDecoration(
                DividerItemDecoration(
                    getSmartRecyclerView()?.getContext(),
                    layoutManager.getOrientation()
                )
            )
        }
        if (isSwipeToDeleteEnabled()) {
           var callback = object: ItemTouchHelper.Callback() {
               // The threshold is a fraction of the row width: 25 dp in pixels divided by that
               // width. At density 2 this is 50 px, so on a 1000 px row it gives 0.05, and moving
               // the row 5% of its width counts as a swipe.
               override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
                   return TypedValue.applyDimension(
                       TypedValue.COMPLEX_UNIT_DIP,
                       20f + 5f,
                       resources.displayMetrics
                   ) / viewHolder.itemView.width
               }

                override fun onChildDraw(
                    canvas: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    // The background is painted only while swiping; other states go straight to
                    // the default drawing below.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        val iconLeft = viewHolder.itemView.left
                        val iconRight = viewHolder.itemView.right
                        val iconSize = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            20f + 4f,
                            resources.displayMetrics
                        )
                        val iconMargin = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            15f + 5f,
                            resources.displayMetrics
                        )
                        // Centres the icon vertically: a 120 px row with a 48 px icon (24 dp at
                        // density 2) leaves 36 px above and below it.
                        val verticalPadding =
                            ((viewHolder.itemView.bottom - viewHolder.itemView.top).toFloat() - iconSize) / 2

                        // A rightward swipe fills red from the row's left edge to x = dX and draws
                        // the icon one margin in from the left.
                        if (dX > 0) {
                            backgroundPaint.setColor(Color.parseColor("#D32F2F")) // Red
                            canvas.drawRect(
                                RectF(
                                    iconLeft.toFloat(),
                                    viewHolder.itemView.top.toFloat(),
                                    dX,
                                    viewHolder.itemView.bottom.toFloat()
                                ),
                                backgroundPaint
                            )
                            val destRect = RectF(
                                iconLeft + iconMargin,
                                viewHolder.itemView.top + verticalPadding,
                                iconLeft + iconSize + iconMargin,
                                viewHolder.itemView.bottom - verticalPadding
                            )
                            canvas.drawBitmap(
                                deleteBitmap,
                                null as Rect?,
                                destRect,
                                backgroundPaint
                            )
                        } else {
                            // A leftward swipe, or a dX of 0, fills red from right + dX to the
                            // right edge and draws the icon one margin in from the right.
                            backgroundPaint.setColor(Color.parseColor("#D32F2F")) // Red
                            canvas.drawRect(
                                RectF(
                                    iconRight + dX,
                                    viewHolder.itemView.top.toFloat(),
                                    iconRight.toFloat(),
                                    viewHolder.itemView.bottom.toFloat()
                                ),
                                backgroundPaint
                            )
                            val destRect = RectF(
                                iconRight - iconSize - iconMargin,
                                viewHolder.itemView.top + verticalPadding,
                                iconRight - iconMargin,
                                viewHolder.itemView.bottom - verticalPadding
                            )
                            canvas.drawBitmap(
                                deleteBitmap,
                                null as Rect?,
                                destRect,
                                backgroundPaint
                            )
                        }
                    }
                    // After the background is painted, the default call shifts the row by dX, so
                    // the red area shows only in the space the row has moved out of.
                    super.onChildDraw(
                        canvas,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                }

                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    // Rows the subclass reports as not swipeable get no swipe directions; drag
                    // directions are always 0.
                    var swipeable = isSwipeable(viewHolder.adapterPosition)
                    return ItemTouchHelper.Callback.makeMovementFlags(
                        0,
                        if (swipeable) ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else 0
                    )
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {
                    val adapter = getAdapter()
                    // The subclass is told of the dismissal first. Only adapters implementing
                    // RemovableAdapter then drop the row.
                    this@PagedListFragment.onItemDismissed(viewHolder.adapterPosition)
                    if (adapter is RemovableAdapter)
                        adapter.removeItem(viewHolder.adapterPosition)
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }


                override fun isItemViewSwipeEnabled(): Boolean {
                    return true
                }

                override fun isLongPressDragEnabled(): Boolean {
                    return false
                }
            }

            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(getSmartRecyclerView()?.recyclerView)
        }
    }

    override fun onPause() {
        savedScrollPosition =
            ((getSmartRecyclerView()?.recyclerView?.getLayoutManager()) as? LinearLayoutManager)?.let {
                layoutManager ->
                layoutManager.findFirstVisibleItemPosition()
            } ?: 0
        super.onPause()
    }

    override fun hideLoading() {
        super.hideLoading()
        // Also stops the pull-to-refresh spinner whenever the loading indicator is hidden.
        getRefreshLayout()?.isRefreshing = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    open fun setupAdapter() {
        try {
            getSmartRecyclerView()!!.recyclerView.setAdapter(getAdapter())
            // Fast-scroll adapters get an alphabet indicator on the layout's drag scroll bar.
            if (getAdapter() is FastScrollAdapter) {
                val scrollBar = (this.view?.findViewById<DragScrollBar?>(R.id.dragScrollBar))?.setIndicator(AlphabetIndicator(getContext()),
                    true
                )
            }
        } catch (exception: NullPointerException) {
            Logger.logError(exception)
        }
    }

    protected fun clearScrollListener() {
        scrollListener?.reset()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires an attached context. The lateinit bitmap must be filled here before any swipe
        // is drawn.
        val context = getAttachedContext()!!
        val drawable = DrawableLoader.getDrawable(
            context,
            R.drawable.delete
        )
        deleteBitmap =
            if (drawable is BitmapDrawable) {
                drawable.getBitmap()
            } else {
                Bitmap.createBitmap(
                    drawable!!.getIntrinsicWidth(),
                    drawable!!.getIntrinsicHeight(), Bitmap.Config.ARGB_8888
                )
                    .apply {
                        Canvas(this).apply {
                            drawable!!.setBounds(0, 0, getWidth(), getHeight())
                            drawable!!.draw(this)
                        }
                    }
            }
    }

    fun setHasMore(hasMore: Boolean) {
        synchronized(java.lang.Boolean.valueOf(this.hasMoreFlag)) {
            this.hasMoreFlag = hasMore
        }
    }

    /**
     * Read by the scroll listener before each page request; false means reaching the end loads
     * nothing more.
     */
    fun isHasMore(): Boolean {
        var result: Boolean = false
        synchronized(java.lang.Boolean.valueOf(this.hasMoreFlag)) {
            result = hasMoreFlag
        }

        return result
    }

    /** Whether the last response reported more pages (same as isHasMore()/setHasMore()). */
    var hasMore: Boolean
        /**
         * Without JvmName, the setter would compile to setHasMore(Boolean), clashing with the
         * function above, so both accessors get their own JVM names.
         */
        @JvmName("hasMoreValue") get() = isHasMore()
        @JvmName("hasMoreValueSet") set(value) = setHasMore(value)

    /** Same as isLoading(). */
    val isLoading: Boolean
        /**
         * Without JvmName, this getter would compile to isLoading(), the same JVM signature as the
         * function below.
         */
        @JvmName("isLoadingValue") get() = isLoading()

    fun setLoading(loading: Boolean) {
        // Set to true by the scroll listener just before it requests a page.
        synchronized(java.lang.Boolean.valueOf(this.loading)) {
            this.loading = loading
        }
    }

    fun isLoading(): Boolean {
        var result: Boolean = false
        synchronized(java.lang.Boolean.valueOf(this.loading)) {
            result = loading
        }

        return result
    }

    override fun canScrollUp(): Boolean {
        // Direction -1 asks whether the list can move toward its top, so this is false at the
        // first row or when no list is shown.
        return getSmartRecyclerView()?.recyclerView?.canScrollVertically(-1) == true
    }

    companion object
}
