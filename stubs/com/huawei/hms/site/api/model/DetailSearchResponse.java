// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.model.DetailSearchResponse.
package com.huawei.hms.site.api.model;

/** The details of one site. */
public class DetailSearchResponse {
    private Site site;

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }
}
