/*
 * Records a saved departure and destination search for JSON storage, identified by a key built
 * from both positions. Equality follows the key, while ordering follows creationTime.
 */
package unnamed

import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.utils.GsonWrapper

class SearchHistoryItem(departureInput: SearchResult, destinationInput: SearchResult): GsonWrapper.Companion.JsonHooks, Comparable<SearchHistoryItem> {
    /**
     * Transient, so it is not stored with the item; afterRead rebuilds it after loading.
     */
    @Transient
    var key:String? = null

    @JsonName("departure")
    private val departure: SearchResult = departureInput

    @JsonName("destination")
    private val destination: SearchResult = destinationInput

    @JsonName("creation_time")
    private var creationTime = 0L

    init {
        computeKey()
    }

    override fun afterRead() {
        if (this.key.isNullOrEmpty())
        {
            computeKey()
        }
    }

    override fun beforeWrite() {

    }

    /**
     * Sorts by creation time only, so two items that are equal by key can still compare as unequal
     * when their times differ.
     */
    override fun compareTo(other: SearchHistoryItem): Int {
        return creationTime.compareTo(other.creationTime)
    }

    fun computeKey() {
        // If positionAsString yields A and B, the key is "A++B", so swapping departure and
        // destination gives a different entry.
        this.key = this.departure.positionAsString+"++"+this.destination.positionAsString
    }

    fun getDeparture(): SearchResult {
        return departure
    }

    override fun equals(other: Any?): Boolean {
        return other is SearchHistoryItem && other.key == this.key
    }

    override fun hashCode(): Int {
        // constant hash, consistent with the key-based equals
        return 1
    }

    fun getDestination(): SearchResult {
        return destination
    }

    fun setCreationTime(c: Long) {
        this.creationTime = c
    }
}
