// Stand-in for com.turingtechnologies.materialscrollbar.Indicator (MaterialScrollBar, not served): the bubble a
// scroll bar shows next to its handle; it holds the text for the row the handle points at.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Here this is a plain object holding text; the library's Indicator is a view drawn beside the
 * bar.
 */
public abstract class Indicator {
    protected final Context context;
    private String text = "";

    protected Indicator(Context context) {
        this.context = context;
    }

    /** Text shown for the row at the given position. */
    protected abstract String getTextElement(int currentSection, RecyclerView.Adapter<?> adapter);

    void setText(int currentSection, RecyclerView.Adapter<?> adapter) {
        text = getTextElement(currentSection, adapter);
    }

    public String getText() {
        return text;
    }
}
