// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.SearchResultListener.
package com.huawei.hms.site.api;

import com.huawei.hms.site.api.model.SearchStatus;

/** Hears the answer of a site search: a result, or an error status. */
public interface SearchResultListener<T> {
    void onSearchResult(T result);

    void onSearchError(SearchStatus status);
}
