/*
 * Turns off every gesture path of BottomSheetBehavior by answering false to touch interception,
 * touch handling and nested-scroll start, so only state changes made in code move the sheet.
 */
package it.fenvivo.generic.utils

import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** A bottom sheet behaviour the user can't drag: it stays in the state the code sets (used under TalkBack). */
class NoDragBottomSheetBehavior<V : View> : BottomSheetBehavior<V>() {

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean = false

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean = false

    /**
     * Refusing nested scrolls keeps a scrolling child inside the sheet from dragging it.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, axes: Int, type: Int
    ): Boolean = false
}
