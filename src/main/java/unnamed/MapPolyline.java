/*
 * Stores the options a line was added with and forwards remove to the owning MapController.
 */
package unnamed;

import org.xms.g.maps.model.PolylineOptions;

/** A line on the app's map (the xms Polyline): the options it was added with; kept, not drawn. */
public class MapPolyline {
    private final MapController map;
    private final PolylineOptions options;

    MapPolyline(MapController map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public void remove() {
        map.removePolyline(this);
    }

    @Override
    public String toString() {
        // Example: 3 points, color 0xFF0000FF and width 5.0 give Polyline 3 points, color
        // #ff0000ff, width 5.0. toHexString prints the ARGB int without leading zeros.
        return "Polyline " + options.getPoints().size() + " points, color #" + Integer.toHexString(options.getColor())
                + ", width " + options.getWidth();
    }
}
