// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.model.Site.
package com.huawei.hms.site.api.model;

/** A place found by site search: id, name, address, location and viewport. */
public class Site {
    private String siteId;
    private String name;
    private String formatAddress;
    private Coordinate location;
    private CoordinateBounds viewport;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public void setFormatAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public Coordinate getLocation() {
        return location;
    }

    public void setLocation(Coordinate location) {
        this.location = location;
    }

    public CoordinateBounds getViewport() {
        return viewport;
    }

    public void setViewport(CoordinateBounds viewport) {
        this.viewport = viewport;
    }
}
