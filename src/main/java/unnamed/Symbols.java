/*
 * Holds shared od0 marker objects and an unwrap helper that returns the vp inside an r50 wrapper,
 * or casts obj itself to vp when it is not an r50 or the wrapper's a is null.
 */
package unnamed;

import kotlin.PublishedApi;

public final class Symbols {
    public static final Object CONDITION_FALSE = new od0("CONDITION_FALSE");

    static {
        new od0("ALREADY_REMOVED");
        new od0("LIST_EMPTY");
        new od0("REMOVE_PREPARED");
    }

    public static final Object CONDITION_FALSE(){ return CONDITION_FALSE; }

    @PublishedApi
    public static final vp unwrap(Object obj) {
        r50 wrapper = obj instanceof r50 ? (r50) obj : null;
        vp inner = wrapper != null ? wrapper.a : null;
        // A null obj returns null, and a non-r50 obj that is not a vp throws ClassCastException.
        return inner != null ? inner : (vp) obj;
    }
}
