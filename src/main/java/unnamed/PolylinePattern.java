/*
 * Holds integer joint-type constants and two factories that both return ROUND, so callers get the
 * same joint whichever factory they use.
 */
package unnamed;

/** How the segments of a line meet (the xms JointType), for PolylineOptions.jointType. */
public final class PolylinePattern {
    public static final int DEFAULT = 0;
    public static final int BEVEL = 1;
    public static final int ROUND = 2;

    private PolylinePattern() {
    }

    /** Round joints, the app's line style. */
    public static int create() {
        return ROUND;
    }

    /** Round joints, as create(): the app pairs them with round caps and dotted lines. */
    public static int dashed() {
        return ROUND;
    }
}
