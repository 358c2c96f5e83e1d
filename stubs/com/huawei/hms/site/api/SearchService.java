// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.SearchService.
package com.huawei.hms.site.api;

import com.huawei.hms.site.api.model.DetailSearchRequest;
import com.huawei.hms.site.api.model.DetailSearchResponse;
import com.huawei.hms.site.api.model.QuerySuggestionRequest;
import com.huawei.hms.site.api.model.QuerySuggestionResponse;

/** Huawei's place search: suggestions for a typed query, and the details of one site. */
public interface SearchService {
    /**
     * Only these two searches exist here; the library's service also offers textSearch and
     * nearbySearch.
     */
    void querySuggestion(QuerySuggestionRequest request, SearchResultListener<QuerySuggestionResponse> listener);

    void detailSearch(DetailSearchRequest request, SearchResultListener<DetailSearchResponse> listener);
}
