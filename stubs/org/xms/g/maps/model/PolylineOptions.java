// Stand-in for the org.xms adapter layer (Huawei/Google maps), not served by any registry: org.xms.g.maps.model.PolylineOptions.
package org.xms.g.maps.model;

import java.util.ArrayList;
import java.util.List;

/** The points and the look of a line on the map; the map keeps these values, it draws nothing. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private float width = 10f;
    private int jointType = 0;
    private List<PatternItem> pattern;
    /**
     * Both caps are null until set; Google Maps' PolylineOptions starts them as ButtCap and
     * refuses null.
     */
    private Cap startCap;
    private Cap endCap;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /** One of the joint types (0 default, 1 bevel, 2 round). */
    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    /** Dots, dashes and gaps along the line; null draws it solid. */
    public PolylineOptions pattern(List<? extends PatternItem> pattern) {
        this.pattern = pattern == null ? null : new ArrayList<PatternItem>(pattern);
        return this;
    }

    public PolylineOptions startCap(Cap cap) {
        this.startCap = cap;
        return this;
    }

    public PolylineOptions endCap(Cap cap) {
        this.endCap = cap;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public int getJointType() {
        return jointType;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public Cap getStartCap() {
        return startCap;
    }

    public Cap getEndCap() {
        return endCap;
    }
}
