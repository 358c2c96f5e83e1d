// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.model.DetailSearchRequest.
package com.huawei.hms.site.api.model;

/** Asks for the details of one site by id. */
public class DetailSearchRequest {
    private String siteId;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }
}
