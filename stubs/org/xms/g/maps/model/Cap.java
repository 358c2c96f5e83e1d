// Stand-in for the org.xms adapter layer (Huawei/Google maps), not served by any registry: org.xms.g.maps.model.Cap.
package org.xms.g.maps.model;

/** How the start or end of a line is drawn (butt, square, round). */
public class Cap {
    private final String kind;

    protected Cap(String kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        return kind;
    }
}
