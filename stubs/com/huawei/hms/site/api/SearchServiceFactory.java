// Stand-in for Huawei Mobile Services site search (com.huawei.hms.site), not served by any registry: com.huawei.hms.site.api.SearchServiceFactory.
package com.huawei.hms.site.api;

import android.content.Context;

import com.huawei.hms.site.api.model.DetailSearchRequest;
import com.huawei.hms.site.api.model.DetailSearchResponse;
import com.huawei.hms.site.api.model.QuerySuggestionRequest;
import com.huawei.hms.site.api.model.QuerySuggestionResponse;
import com.huawei.hms.site.api.model.SearchStatus;

/**
 * Makes the site search service. Huawei's site search is a Huawei cloud service that this build can't
 * reach, so every search answers with an error status (the app then shows no results).
 */
public final class SearchServiceFactory {
    private SearchServiceFactory() {
    }

    /**
     * context and apiKey are ignored, and both searches call onSearchError before returning. The
     * library's service queries Huawei's cloud and answers later.
     */
    public static SearchService create(Context context, String apiKey) {
        return new SearchService() {
            @Override
            public void querySuggestion(QuerySuggestionRequest request, SearchResultListener<QuerySuggestionResponse> listener) {
                listener.onSearchError(new SearchStatus("060001", "Huawei site search is not available"));
            }

            @Override
            public void detailSearch(DetailSearchRequest request, SearchResultListener<DetailSearchResponse> listener) {
                listener.onSearchError(new SearchStatus("060001", "Huawei site search is not available"));
            }
        };
    }
}
