// Stand-in for the org.xms adapter layer (Huawei/Google maps), not served by any registry: org.xms.g.maps.model.Dot.
package org.xms.g.maps.model;

/** A dot in a line pattern. */
public final class Dot extends PatternItem {
    public Dot() {
        super("dot", 0f);
    }
}
