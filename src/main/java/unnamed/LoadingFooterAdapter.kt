/*
 * Base RecyclerView adapter that adds one loading row after the subclass's content while loading
 * is on. Subclasses supply the content count and create and bind content holders. This class
 * counts the extra row, gives the last position loadingViewType, inflates the footer layout for it
 * and skips binding it. updateLoading changes the flag and refreshes the whole list.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import it.fenvivo.generic.R

abstract class LoadingFooterAdapter(ctx: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var loading: Boolean = false
    val context: Context = ctx
    /**
     * Every content row reports contentViewType, so createContentViewHolder always receives 1002.
     * The two types must differ, or every row would be treated as a footer and left unbound.
     */
    var loadingViewType: Int = 345
        private set
    private var contentViewType: Int = 1002

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private fun isLoading(): Boolean {
        synchronized(java.lang.Boolean.valueOf(loading)) {
            return loading
        }
    }

    private fun setLoading(newState: Boolean) {
        synchronized(java.lang.Boolean.valueOf(loading)) {
            loading = newState
        }
    }

    abstract fun getContentCount(): Int

    abstract fun bindContentViewHolder(holder: RecyclerView.ViewHolder, index: Int)

    abstract fun createContentViewHolder(aParent: ViewGroup, aViewType: Int): RecyclerView.ViewHolder

    // While loading, one extra row at the end shows the loading footer
    override fun getItemCount(): Int {
        return if (isLoading()) getContentCount() + 1 else getContentCount()
    }

    override fun getItemViewType(index: Int): Int {
        // Example: with 5 content items while loading, the count is 6, index 5 is the footer and
        // indexes 0 to 4 are content.
        return if (isLoading() && index == getItemCount() - 1) loadingViewType else contentViewType
    }

    fun updateLoading(newState: Boolean) {
        setLoading(newState)
        // A full refresh is used because the item count grows or shrinks by one row.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        if (holder.itemViewType != loadingViewType) {
            bindContentViewHolder(holder, index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == loadingViewType) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_loading_footer, parent, false)
            LoadingViewHolder(view)
        } else {
            createContentViewHolder(parent, viewType)
        }
    }
}
