/*
 * Shows place search suggestions in a RecyclerView. Before any query it shows a default list,
 * framed by an optional top row, an optional show-more row and a section header. After a query it
 * shows the suggestions plus a trailing offline or retry row, or a single empty row. updateQuery
 * stores the query, sets offline and runs the Filter. performFiltering either runs a synchronous
 * PlacesSearchRequest when settings.usesGsPlaces() is true, whose list publishResults installs, or
 * starts an asynchronous autocomplete request whose callback fills the list through updateResults.
 * getItemCount writes contentState, which getItemViewType and onBindViewHolder then read. Taps go
 * through onItemClick to the SuggestionListener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.infomobile.TeseoPlacesResponse

@Suppress("Unchecked_Cast")
class SearchSuggestionAdapter(var ctx: Context, var withHeader: Boolean, var withFooter: Boolean, var defaultResults: ArrayList<SearchResult>?, var listener: SuggestionListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * null means no search is active, which gives the default layout. An empty list means a search
     * returned nothing, which gives the single empty row.
     */
    var searchResults: ArrayList<SearchResult>? = null
    /**
     * Holds one of the STATE_ constants. It is written only by getItemCount, so it always reflects
     * the last count computed.
     */
    var contentState: Int = 0
    /**
     * Either 1 or 0, taken from withHeader, and used in the row count and the default-row index
     * arithmetic. footerCount works the same way from withFooter.
     */
    var headerCount: Int = 0
    var footerCount: Int = 0
    var query: CharSequence? = null
    /**
     * updateQuery sets this to the opposite of usesGsPlaces(), and the retry row sets it to true.
     * It is passed to PlacesSearchRequest and decides whether a trailing row follows the search
     * results.
     */
    var offline: Boolean = false

    companion object {
        const val STATE_NO_DEFAULTS = 0
        const val STATE_DEFAULT_RESULTS = 1
        const val STATE_SEARCH_RESULTS = 2
        const val STATE_NO_RESULTS = 3

        const val VIEW_TYPE_EMPTY_ROW = 3
        const val VIEW_TYPE_HEADER_ROW = 1
        const val VIEW_TYPE_TOP_ROW = 0
        const val VIEW_TYPE_SUGGESTION_ROW = 2
        const val VIEW_TYPE_SHOW_MORE_ROW = 5
        const val VIEW_TYPE_OFFLINE_ROW = 4
        const val VIEW_TYPE_RETRY_ROW = 6

        /**
         * Header, empty and offline rows fall through the when and do nothing. item is the
         * SearchResult captured when the row was bound.
         */
        fun onItemClick(holder: RecyclerView.ViewHolder, adapter: SearchSuggestionAdapter, item: SearchResult?, view: View) {
            when (holder.itemViewType) {
                VIEW_TYPE_TOP_ROW -> {
                    adapter.listener?.onSearchCleared()
                }
                VIEW_TYPE_SHOW_MORE_ROW -> {
                    adapter.listener?.onMoreClick()
                }
                // Retry runs the filter again with offline set to true. In usesGsPlaces mode this
                // also removes the trailing row, because getItemCount drops it when offline is
                // true.
                VIEW_TYPE_RETRY_ROW -> {
                    val query = adapter.query
                    if (query != null) {
                        adapter.offline = true
                        adapter.filter.filter(query)
                    }
                }
                VIEW_TYPE_SUGGESTION_ROW -> {
                    adapter.listener?.onResultSelected(item!!)
                }
            }
        }

        /**
         * Reuses the existing list object: it clears it, adds one SearchResult per prediction,
         * then notifies. A null response or null predictions leaves the list empty, which
         * getItemCount turns into the single empty row.
         */
        private fun updateResults(adapter: SearchSuggestionAdapter, response: AutocompleteResult?) {
            if (adapter.searchResults == null) {
                adapter.searchResults = ArrayList()
            }

            val items = adapter.searchResults!!
            items.clear()

            if (response != null) {
                val predictions = response.predictions
                if (predictions != null) {
                    for (autocompletePrediction in predictions) {
                        items.add(SearchResult(autocompletePrediction.placeId, autocompletePrediction.primaryText, autocompletePrediction.secondaryText, autocompletePrediction.position, null, autocompletePrediction.placeType))
                    }
                }
            }

            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Both fields hold AppStorage.getInstance(): preferences is handed to the autocomplete
     * request, and settings is asked which search backend to use.
     */
    private val preferences = AppStorage.getInstance()
    private val settings = AppStorage.getInstance()

    init {
        headerCount = if (withHeader) 1 else 0
        footerCount = if (withFooter) 1 else 0
    }

    fun getSearchResultCount(): Int {
        return if (searchResults == null)
            0
        else
            searchResults!!.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android's Filter runs this on a worker thread and publishResults on the UI thread. A
             * constraint of one or two characters sends no request and leaves results.values null.
             * For example, typing "ro" keeps the previous suggestions but still triggers a refresh
             * in usesGsPlaces mode.
             */
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val results = Filter.FilterResults()

                if (constraint != null && constraint.isNotEmpty()) {
                    //Only search if there is at least 3 characters
                    if (constraint.length > 2) {
                        //So this request will be executed in an async thread

                        if (settings.usesGsPlaces()) { //custom places with teseo
                            // execute blocks this worker thread until the request finishes.
                            val request = PlacesSearchRequest(ctx, constraint.toString(), offline)

                            val response = request.execute()
                            val newResults = ArrayList<SearchResult>()
                            results.values = newResults

                            // A fresh empty list is handed over before checking success, so a failed
                            // request shows the empty row.
                            if (response != null && response.isSuccess) {
                                // If the response has no results list, the method returns early
                                // with the empty list already set as the values, which produces
                                // the empty row.
                                val places = (response as TeseoPlacesResponse).results ?: return results
                                for (place in places) {
                                    newResults.add(SearchResult(place.placeId, place.primaryText, place.secondaryText, null, null, place.placeType))
                                }
                            }
                        }
                        else {

                            val gRequest = AutocompleteRequest()
                            // The search is biased to the current location and restricted to
                            // country code "IT".
                            gRequest.setLocation(GeoUtils.getCurrentLocation(ctx))
                            gRequest.setCountryCode("IT")
                            gRequest.setPreferences(preferences)
                            gRequest.setQuery(constraint.toString())
                            val client = PlacesHolder.placesClient
                            // The non-Teseo search is asynchronous. updateResults refreshes the
                            // adapter itself, which is why publishResults only notifies for Teseo or a reset.
                            client.findAutocomplete(gRequest) { places -> updateResults(this@SearchSuggestionAdapter, places) }
                        }
                    }
                } else {
                    // The reset to the defaults happens in publishResults.
                }
                // In the autocomplete branch results.values stays null, and publishResults ignores
                // it in that mode.
                return results
            }

            /**
             * An empty or null constraint resets the adapter to the default layout in either mode.
             * When usesGsPlaces() is false and a query is present, nothing is done here, because
             * updateResults refreshes the list.
             */
            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
                if (constraint == null || constraint.isEmpty()) {
                    searchResults = null
                    notifyDataSetChanged()
                } else if (settings.usesGsPlaces()) {
                    // The as? cast gives null when values is null, as it is for short queries, so
                    // the previous searchResults is kept.
                    val newResults = results?.values as? ArrayList<SearchResult>
                    if (newResults != null) {
                        searchResults = newResults
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Besides counting rows, this sets contentState. For example, three defaults with header and
     * footer give 1 + 3 + 1 + 1 = 6 rows: the top row at 0, show-more at 1, the section header at
     * 2 and defaults at 3 to 5. With neither flag the count is 4: the header at 0 and defaults at
     * 1 to 3.
     */
    override fun getItemCount(): Int {
        //No searchResults yet, means this is the default results
        if (searchResults == null) {
            //Defaults is not empty
            if (defaultResults != null && !defaultResults!!.isEmpty()) {
                contentState = STATE_DEFAULT_RESULTS
                return 1 + defaultResults!!.size + footerCount + headerCount
            }
            //Results and defaults are both empty, empty state
            else {
                contentState = STATE_NO_DEFAULTS
                // With no defaults, only the top row and the show-more row can appear, so the
                // count is 0, 1 or 2.
                return headerCount + footerCount
            }
        } else {
            if (searchResults!!.isEmpty()) {
                contentState = STATE_NO_RESULTS
                // A search with no results shows only the empty row, with no top or show-more row.
                return 1
            } else {
                contentState = STATE_SEARCH_RESULTS
                // For example, 4 results with usesGsPlaces() false give 5 rows, the last being the
                // offline row. With usesGsPlaces() true and offline true, there are 4 rows and no
                // trailing row.
                val offlineCount = if (offline && settings.usesGsPlaces()) 0 else 1
                return offlineCount + searchResults!!.size
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Depends on contentState from the most recent getItemCount.
        return when (contentState) {
            STATE_NO_DEFAULTS -> {
                //Top view
                if (position == 0 && withHeader) VIEW_TYPE_TOP_ROW
                else VIEW_TYPE_SHOW_MORE_ROW
            }
            STATE_SEARCH_RESULTS -> {
                // Calling itemCount here runs getItemCount again, which sets the same state. When
                // offline is true in usesGsPlaces mode there is no trailing row, so the last
                // position is an ordinary suggestion.
                if (position == itemCount - 1)
                    if (!settings.usesGsPlaces())    //teseo places hide offline row
                        VIEW_TYPE_OFFLINE_ROW
                    else if (offline)
                        VIEW_TYPE_SUGGESTION_ROW
                    else
                        VIEW_TYPE_RETRY_ROW
                else
                    VIEW_TYPE_SUGGESTION_ROW
            }
            STATE_NO_RESULTS -> VIEW_TYPE_EMPTY_ROW
            else -> {
                //Top row, then show more row, then section header; -1 when absent
                val topPosition = if (withHeader) 0 else -1
                var showMorePosition = if (withHeader) 1 else 0
                var headerPosition = if (withHeader) 2 else 1
                if (!withFooter) {
                    headerPosition--
                    showMorePosition = -1
                }
                when (position) {
                    topPosition -> VIEW_TYPE_TOP_ROW
                    showMorePosition -> VIEW_TYPE_SHOW_MORE_ROW
                    headerPosition -> VIEW_TYPE_HEADER_ROW
                    else -> VIEW_TYPE_SUGGESTION_ROW
                }
            }
        }
    }

    /**
     * usesGsPlaces mode starts with offline false, so its results end with a retry row. The other
     * mode starts with offline true, and its results always end with the offline row.
     */
    fun updateQuery(constraint: CharSequence) {
        query = constraint
        offline = !settings.usesGsPlaces()
        filter.filter(constraint)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        var item: SearchResult? = null

        //Set data
        when (contentState) {
            // Uses the same position layout as getItemViewType. The index removes the fixed rows
            // before it: for example, with both flags, position 3 gives 3 - 1 - 1 - 1 = 0, the
            // first default.
            STATE_DEFAULT_RESULTS -> {
                //Skip the top, show more and header rows
                val topPosition = if (withHeader) 0 else -1
                var showMorePosition = if (withHeader) 1 else 0
                var headerPosition = if (withHeader) 2 else 1
                if (!withFooter) {
                    headerPosition--
                    showMorePosition = -1
                }
                if (position != topPosition && position != showMorePosition && position != headerPosition) {
                    val index = position - 1 - footerCount - headerCount
                    // Any exception here, such as an index out of range or a holder of another
                    // type, is logged, and the row keeps whatever it showed before.
                    try {
                        item = defaultResults!![index]
                        val vh = holder as SuggestionViewHolder
                        vh.title?.text = item.primaryText
                        // The expression is true for both a null and an empty secondary text, so
                        // the subtitle is hidden in either case.
                        if (item.secondaryText?.isEmpty() != false) {
                            vh.subtitle.visibility = View.GONE
                        } else {
                            vh.subtitle.visibility = View.VISIBLE
                            vh.subtitle.text = item.secondaryText
                        }
                        if (item.isBusStop) {
                            vh.icon.setImageDrawable(DrawableLoader.getDrawable(ctx, R.drawable.pin_bus_stop))
                        } else {
                            vh.icon.setImageDrawable(DrawableLoader.getDrawable(ctx, R.drawable.pin_place))
                        }
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
            }
            STATE_SEARCH_RESULTS -> {
                val suggestionStart = 0
                // Follows the trailing-row rule in getItemCount, so positions below suggestionEnd
                // map directly onto searchResults.
                val suggestionEnd = itemCount - if (offline && settings.usesGsPlaces()) 0 else 1
                if (position >= suggestionStart && position < suggestionEnd) {
                    item = searchResults!![position]
                    val vh = holder as SuggestionViewHolder
                    vh.title?.text = item.primaryText
                    if (item.secondaryText?.isEmpty() != false) {
                        vh.subtitle.visibility = View.GONE
                    } else {
                        vh.subtitle.visibility = View.VISIBLE
                        vh.subtitle.text = item.secondaryText
                    }
                    if (item.isBusStop) {
                        vh.icon.setImageDrawable(DrawableLoader.getDrawable(ctx, R.drawable.pin_bus_stop))
                    } else {
                        vh.icon.setImageDrawable(DrawableLoader.getDrawable(ctx, R.drawable.pin_place))
                    }
                }
            }
        }

        //Set event listener
        holder.itemView.setOnClickListener { view -> SearchSuggestionAdapter.onItemClick(holder, this, item, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            VIEW_TYPE_TOP_ROW -> { //Top row
                val view = LayoutInflater.from(ctx).inflate(R.layout.search_input_row_textentry, parent, false)
                holder = TopViewHolder(view)
            }
            VIEW_TYPE_HEADER_ROW -> { //Section header
                val view = LayoutInflater.from(ctx).inflate(R.layout.search_input_row_divider, parent, false)
                holder = HeaderViewHolder(view)
            }
            VIEW_TYPE_SUGGESTION_ROW -> {
                val view = LayoutInflater.from(ctx).inflate(R.layout.layout_place_suggestion, parent, false)
                holder = SuggestionViewHolder(view)
            }
            VIEW_TYPE_EMPTY_ROW -> { //No results row
                val view = LayoutInflater.from(ctx).inflate(R.layout.search_input_row_empty, parent, false)
                holder = EmptyViewHolder(view)
            }
            VIEW_TYPE_OFFLINE_ROW -> {
                val view = LayoutInflater.from(ctx).inflate(R.layout.search_input_row_offline, parent, false)
                holder = OfflineViewHolder(view)
            }
            VIEW_TYPE_SHOW_MORE_ROW -> {
                val view = LayoutInflater.from(ctx).inflate(R.layout.search_input_row_more, parent, false)
                holder = ShowMoreViewHolder(view)
            }
            VIEW_TYPE_RETRY_ROW -> {
                val view = LayoutInflater.from(ctx).inflate(R.layout.search_input_row_retry, parent, false)
                holder = RetryViewHolder(view)
            }
            else -> {
                // An unknown view type falls back to the suggestion layout.
                val view = LayoutInflater.from(ctx).inflate(R.layout.layout_place_suggestion, parent, false)
                holder = SuggestionViewHolder(view)
            }
        }

        return holder
    }

    /**
     * onResultSelected is called from suggestion rows, onMoreClick from the show-more row, and
     * onSearchCleared from the top row.
     */
    interface SuggestionListener {
        fun onResultSelected(result: SearchResult)
        fun onMoreClick()
        fun onSearchCleared()
    }

    class TopViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * title is nullable, so the bind code writes to it with ?.; subtitle and icon are used
     * directly.
     */
    class SuggestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: AppCompatImageView
        val title: AppCompatTextView?
        val subtitle: AppCompatTextView

        init {
            title = view.findViewById(R.id.tv_title)
            subtitle = view.findViewById(R.id.tv_subtitle)
            icon = view.findViewById(R.id.iv_suggestion)
        }
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class ShowMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class OfflineViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class RetryViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
