/*
 * Runs place autocomplete and place-detail lookups on either Huawei Site Kit or the Google Places
 * SDK, choosing through MobileServices.isHms() on each call. create builds a ServicePair holding
 * only the matching service, and request objects supply their backend form through getHms or
 * getGms, so requests and this client must be built under the same isHms answer. Results from
 * either backend are wrapped in AutocompleteResult or PlaceResult and handed to the
 * ResultCallback; failed lookups never reach the callback.
 */
package unnamed;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.huawei.hms.site.api.SearchResultListener;
import com.huawei.hms.site.api.SearchService;
import com.huawei.hms.site.api.SearchServiceFactory;
import com.huawei.hms.site.api.model.DetailSearchRequest;
import com.huawei.hms.site.api.model.DetailSearchResponse;
import com.huawei.hms.site.api.model.QuerySuggestionRequest;
import com.huawei.hms.site.api.model.QuerySuggestionResponse;
import com.huawei.hms.site.api.model.SearchStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PlacesClient extends MapOverlay
{

    /**
     * create passes the Google client as the first ServicePair value and the Huawei service as the
     * second, leaving the unused one null.
     */
    public PlacesClient(ServicePair exec) {
        super(exec);
    }

    public static PlacesClient create(
            Application application,
            String apiKey) throws UnsupportedEncodingException {
        if (MobileServices.isHms()) {
            // Only the Huawei service gets the key URL-encoded as UTF-8, which is where the
            // declared UnsupportedEncodingException comes from; the Google path uses the raw key.
            return new PlacesClient(new ServicePair(null, SearchServiceFactory.create(application, URLEncoder.encode(apiKey, "UTF-8"))));
        } else {
            // The SDK must be initialised before Places.createClient is called on the next line.
            Places.initializeWithNewPlacesApiEnabled(application, apiKey);
            return new PlacesClient(new ServicePair(Places.createClient(application), null));
        }
    }

    public static void onFetchComplete(ResultCallback callback, FetchPlaceResponse response) {
        // The Google response fills the first PlaceResult slot and the Huawei slot stays null; the
        // Huawei path in fetchPlace does the opposite.
        callback.onResult(new PlaceResult(response, null));
    }

    public static void onAutocompleteComplete(ResultCallback callback, Task task) {
        // Unsuccessful tasks are dropped without calling back, so the caller gets no signal of
        // failure.
        if (task.isSuccessful()) {
            callback.onResult(new AutocompleteResult((FindAutocompletePredictionsResponse) task.getResult()));
        }
    }

    public void findAutocomplete(AutocompleteRequest request, ResultCallback<AutocompleteResult> callback) {
        // The request must carry the matching form: a QuerySuggestionRequest for Huawei, or an
        // unbuilt FindAutocompletePredictionsRequest.Builder for Google, which is built here.
        if (MobileServices.isHms()) {
            ((SearchService) getHms())
                    .querySuggestion(
                            (QuerySuggestionRequest) request.getHms(),
                            new SearchResultListener<QuerySuggestionResponse>() {
                                @Override
                                public void onSearchResult(QuerySuggestionResponse results) {
                                    callback.onResult(new AutocompleteResult(results));
                                }

                                @Override
                                public void onSearchError(SearchStatus status) {
                                    // Errors are only logged with message and code; the callback
                                    // is not invoked.
                                    Log.d("XPlacesClient",
                                            "search error: " + status.getErrorMessage() + " " + status.getErrorCode());
                                }
                            });
        } else {
            ((com.google.android.libraries.places.api.net.PlacesClient) getGms())
                    .findAutocompletePredictions(((FindAutocompletePredictionsRequest.Builder) request.getGms()).build())
                    .addOnCompleteListener(t -> onAutocompleteComplete(callback, t));
        }
    }

    public void fetchPlace(PlaceRequest request, ResultCallback<PlaceResult> callback) {
        // Same dispatch as findAutocomplete, but the Google request arrives already built as a
        // FetchPlaceRequest.
        if (MobileServices.isHms()) {
            ((SearchService) getHms())
                    .detailSearch((DetailSearchRequest) request.getHms(), new SearchResultListener<DetailSearchResponse>() {
                        @Override
                        public void onSearchResult(DetailSearchResponse results) {
                            callback.onResult(new PlaceResult(null, results));
                        }

                        // Huawei detail-search errors are dropped with no log and no callback.
                        @Override
                        public void onSearchError(SearchStatus status) {
                        }
                    });
        } else {
            ((com.google.android.libraries.places.api.net.PlacesClient) getGms())
                    .fetchPlace((FetchPlaceRequest) request.getGms())
                    .addOnSuccessListener(t -> onFetchComplete(callback, t));
        }
    }
}
