// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.model.QuerySuggestionResponse.
package com.huawei.hms.site.api.model;

import java.util.List;

/** The sites suggested for a query. */
public class QuerySuggestionResponse {
    private List<Site> sites;

    public List<Site> getSites() {
        return sites;
    }

    public void setSites(List<Site> sites) {
        this.sites = sites;
    }
}
