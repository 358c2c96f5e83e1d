// Stand-in for com.turingtechnologies.materialscrollbar.AlphabetIndicator (MaterialScrollBar, not served): shows
// one letter per row; the adapter gives it through a public getSectionLetter(int) (as the app's adapters do).
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Method;

public class AlphabetIndicator extends Indicator {

    public AlphabetIndicator(Context context) {
        super(context);
    }

    @Override
    protected String getTextElement(int currentSection, RecyclerView.Adapter<?> adapter) {
        try {
            Method letter = adapter.getClass().getMethod("getSectionLetter", int.class);
            return String.valueOf(letter.invoke(adapter, currentSection));
        } catch (ReflectiveOperationException e) {
            // Without a public getSectionLetter(int) the text is empty; the library instead needs
            // an INameableAdapter.
            return "";
        }
    }
}
