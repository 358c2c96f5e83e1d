/*
 * Keeps a marker's state in memory: an id from a class-wide counter, the options' position, texts,
 * icon and fixed anchor, and a free tag. Info-window and removal calls go to the owning
 * MapController with this marker, so that controller decides their effect. The setters only change
 * the stored fields.
 */
package unnamed;

import org.xms.g.maps.model.BitmapDescriptor;
import org.xms.g.maps.model.LatLng;
import org.xms.g.maps.model.MarkerOptions;

/** A marker on the app's map (the xms Marker): position, texts, icon, anchor and the app's tag; kept, not drawn. */
public class MapMarker {
    /**
     * Shared by all markers; each constructor call takes the current value and then advances it.
     */
    private static int nextId = 0;

    private final MapController map;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    /**
     * The anchor is read once from the options and has no setter, unlike position, texts and icon.
     */
    private final float anchorU;
    private final float anchorV;
    private Object tag;

    MapMarker(MapController map, MarkerOptions options) {
        this.map = map;
        // Ids follow creation order: the first marker built is m0, the third is m2.
        this.id = "m" + (nextId++);
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void remove() {
        map.removeMarker(this);
    }

    @Override
    public String toString() {
        // Example: title Stop with an empty snippet gives Marker m0, the position, then "Stop".
        // The snippet part appears only when it is non-null and non-empty.
        return "Marker " + id + " " + position + (title != null ? " \"" + title + "\"" : "")
                + (snippet != null && !snippet.isEmpty() ? " (" + snippet + ")" : "");
    }
}
