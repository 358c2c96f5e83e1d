// Stand-in for the org.xms adapter layer (Huawei/Google maps), not served by any registry: org.xms.g.maps.model.PatternItem.
package org.xms.g.maps.model;

/** One element of a line pattern: a dot, or a dash or gap of a length in pixels. */
public class PatternItem {
    private final String kind;
    private final float length;

    protected PatternItem(String kind, float length) {
        this.kind = kind;
        this.length = length;
    }

    public float getLength() {
        return length;
    }

    @Override
    public String toString() {
        return kind + (length > 0 ? "(" + length + ")" : "");
    }
}
