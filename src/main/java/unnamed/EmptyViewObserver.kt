/*
 * When registered on an adapter, it asks the CustomRecyclerView to recheck its empty state after a
 * full change, an insert or a removal; item changes and moves leave the item count as it was, so
 * they keep the default no-op.
 */
package unnamed

import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.views.CustomRecyclerView

/** Adapter observer that refreshes a CustomRecyclerView's empty view on every data change. */
class EmptyViewObserver(private val recyclerView: CustomRecyclerView) : RecyclerView.AdapterDataObserver() {

    override fun onChanged() {
        recyclerView.updateEmptyState()
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        recyclerView.updateEmptyState()
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        recyclerView.updateEmptyState()
    }
}
