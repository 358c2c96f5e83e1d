// Stand-in for com.turingtechnologies.materialscrollbar.DragScrollBar (MaterialScrollBar, not served): a vertical bar
// beside a RecyclerView whose handle follows the list's scroll and, when dragged, scrolls the list to that point.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class DragScrollBar extends View {
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private Indicator indicator;
    private boolean addSpaceSide;

    /**
     * attrs only reach View here, and the handle is always gray. The library's bar reads its own
     * styled attributes, such as its colors, from attrs.
     */
    public DragScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(Color.GRAY);
    }

    public DragScrollBar setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                invalidate();
            }
        });
        return this;
    }

    public DragScrollBar setIndicator(Indicator indicator, boolean addSpaceSide) {
        this.indicator = indicator;
        this.addSpaceSide = addSpaceSide;
        return this;
    }

    public Indicator getIndicator() {
        return indicator;
    }

    /** Scrolled fraction of the list, 0 at the top and 1 at the bottom. */
    private float scrollFraction() {
        if (recyclerView == null) return 0f;
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        return range <= 0 ? 0f : (float) recyclerView.computeVerticalScrollOffset() / range;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recyclerView == null) return;
        float handle = Math.max(getHeight() / 10f, getWidth());
        float top = scrollFraction() * (getHeight() - handle);
        canvas.drawRect(0, top, getWidth(), top + handle, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int count = recyclerView.getAdapter().getItemCount();
            if (count > 0 && getHeight() > 0) {
                float fraction = Math.min(1f, Math.max(0f, event.getY() / getHeight()));
                int position = Math.min(count - 1, (int) (fraction * count));
                recyclerView.scrollToPosition(position);
                // Only the indicator's text is set here, and nothing draws it. The library shows
                // the indicator as a bubble beside the bar.
                if (indicator != null) indicator.setText(position, recyclerView.getAdapter());
                invalidate();
            }
            return true;
        }
        return action == MotionEvent.ACTION_UP;
    }
}
