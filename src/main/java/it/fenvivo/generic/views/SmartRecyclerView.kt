/*
 * Wraps a CustomRecyclerView inflated from a fixed layout, with an optional drag scroll bar and an
 * optional empty-state view. The constructors call init(), which inflates the content, exposes the
 * inner list through recyclerView and reads the styled attributes. setEmptyView() adds the empty
 * layout as a child of this frame and hands it to the inner list.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import com.turingtechnologies.materialscrollbar.DragScrollBar

class SmartRecyclerView : FrameLayout
{
    // Assigned in init() from the inflated layout; only this class can replace it.
    lateinit var recyclerView : CustomRecyclerView
        private set
    private var emptyView : View? = null


    constructor(context: Context) : super(context)
    {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        init(attrs)
    }

    private fun getChild(): View?
    {
        if (childCount > 0)
        {
            return getChildAt(0)
        }
        return null
    }

    // Walks up the parent chain until it reaches a ViewPager2, and returns null if no ancestor is
    // one or the chain meets a parent that is not a View.
    private fun getParentViewPager(): ViewPager2?
    {
        var parent = this.parent as? View

        while (parent != null && parent !is ViewPager2)
        {
            parent = parent.parent as? View
        }
        return parent as? ViewPager2
    }

    private fun init(attrs: AttributeSet?)
    {
        ViewConfiguration.get(context).scaledTouchSlop
        addView(LayoutInflater.from(context).inflate(R.layout.item_smartrecyclerview, this, false))
        recyclerView = findViewById(R.id.recyclerview)

        // If attribute 0 is set and true, the bubble indicator layout is inflated and added to the
        // right-hand edge of the list's RelativeLayout container. The DragScrollBar with id dsb is
        // then bound to the inner list. The attribute array is recycled afterwards.
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SmartRecyclerView, 0, 0)
        if (styledAttrs.hasValue(0) && styledAttrs.getBoolean(styledAttrs.getIndex(0), false))
        {
            val showBubble = LayoutInflater.from(context).inflate(R.layout.bubble_indicator, this, false)
            val param = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            param.addRule(RelativeLayout.ALIGN_PARENT_END)
            findViewById<RelativeLayout>(R.id.rlRecyclerViewContainer).addView(showBubble, param)
            findViewById<DragScrollBar>(R.id.dsb).setRecyclerView(recyclerView)
        }
        styledAttrs.recycle()
    }

    // Reports the inner list's scroll state, so callers that ask this wrapper get the list's
    // answer rather than the frame's.
    override fun canScrollVertically(direction: Int): Boolean =
        recyclerView.canScrollVertically(direction)

    // A non-zero id inflates the layout without a parent, hides it, adds it to this frame and
    // passes it to the inner list's setEmptyView. Passing 0 only sets the field to null.
    fun setEmptyView(@LayoutRes emptyLayoutResId: Int)
    {
        emptyView =
            if (emptyLayoutResId != 0) {
                LayoutInflater.from(context).inflate(emptyLayoutResId, null)
            } else {
                null
            }
        emptyView?.run {
            isVisible = false
            addView(this)
            recyclerView.setEmptyView(this)
        }
    }

}
