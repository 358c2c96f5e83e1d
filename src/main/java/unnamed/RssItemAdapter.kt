/*
 * Shows FeedItem entries in a RecyclerView, one inflated row per item with its title, description
 * and publication date. Row clicks go to an optional OnRssItemClickListener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R

class RssItemAdapter(private val context: Context, private val rssItems: ArrayList<FeedItem>?, private val listener: OnRssItemClickListener?) : RecyclerView.Adapter<RssItemAdapter.RssItemViewHolder>() {

    class RssItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val descriptionView: AppCompatTextView = itemView.findViewById(R.id.tv_news_description)
        val pubDateView: AppCompatTextView = itemView.findViewById(R.id.tv_news_pub_date)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_news_title)

    }

    fun interface OnRssItemClickListener {
        fun onRssItemClicked(item: FeedItem)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so RecyclerView never asks for a bind, and the !! in
        // onBindViewHolder is not reached on null.
        return rssItems?.size ?: 0
    }

    override fun onBindViewHolder(holder: RssItemViewHolder, position: Int) {
        val rssItem = rssItems!![position]
        holder.titleView.text = rssItem.title
        holder.descriptionView.text = rssItem.description
        holder.pubDateView.text = rssItem.pubDate
        // The handler is set again on every bind, so a recycled row reports the item it shows now.
        // With no listener a click does nothing.
        holder.itemView.setOnClickListener { onItemClicked(this@RssItemAdapter, rssItem) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RssItemViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_rss_item, parent, false)
        return RssItemViewHolder(view)
    }

    private fun onItemClicked(adapter: RssItemAdapter, rssItem: FeedItem) {
        adapter.listener?.onRssItemClicked(rssItem)
    }

}
