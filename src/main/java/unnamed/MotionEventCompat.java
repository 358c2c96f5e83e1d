/*
 * Static helpers that forward to MotionEvent's own pointer methods, plus a source-flag check.
 */
package unnamed;

import android.view.MotionEvent;

public final class MotionEventCompat{
    @Deprecated
    public static int findPointerIndex(MotionEvent motionEvent, int i) {
        return motionEvent.findPointerIndex(i);
    }

    @Deprecated
    public static int getActionIndex(MotionEvent motionEvent) {
        return motionEvent.getActionIndex();
    }

    @Deprecated
    public static int getPointerId(MotionEvent motionEvent, int i) {
        return motionEvent.getPointerId(i);
    }

    @Deprecated
    public static float getX(MotionEvent motionEvent, int i) {
        return motionEvent.getX(i);
    }

    public static boolean isFromSource(MotionEvent motionEvent, int i) {
        // Every bit of i must be set in the source, so a multi-bit source class matches only when
        // all its bits are present, not just one shared bit.
        return (motionEvent.getSource() & i) == i;
    }
}
