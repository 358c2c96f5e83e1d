/*
 * RecyclerView that shows a separate empty view while its adapter has no items and hides it
 * otherwise, with a data observer registered on the adapter.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import unnamed.EmptyViewObserver

class CustomRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    private var emptyView: View? = null
    private val adapterObserver: AdapterDataObserver = EmptyViewObserver(this)

    fun updateEmptyState() {
        if (adapter != null && this.emptyView != null) {
            val emptyViewVisible = adapter!!.itemCount == 0

            emptyView!!.visibility = if (emptyViewVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * The observer moves from the old adapter to the new one, so only the current adapter reports
     * changes to it.
     */
    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        getAdapter()?.unregisterAdapterDataObserver(adapterObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(adapterObserver)

        updateEmptyState()
    }

    /**
     * Does not refresh visibility itself; call it before setAdapter or follow it with
     * updateEmptyState.
     */
    fun setEmptyView(view: View) {
        this.emptyView = view
    }

}
