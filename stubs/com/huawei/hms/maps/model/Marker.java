// Stand-in for Huawei Mobile Services maps (com.huawei.hms.maps), not served by any registry: com.huawei.hms.maps.model.Marker.
package com.huawei.hms.maps.model;

/** A marker as the Huawei map reports it: position, texts and the tag the app set. */
public final class Marker {
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;

    public Marker(LatLng position, String title, String snippet, Object tag) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.tag = tag;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }
}
