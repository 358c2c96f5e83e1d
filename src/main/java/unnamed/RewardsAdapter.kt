/*
 * RecyclerView adapter over a list of rewards. Each row is inflated from the reward item layout
 * and bound with title, cost text and an image loaded by Picasso. A tap on a row passes that row's
 * reward to the optional listener.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import it.fenvivo.generic.R

/** Rows of the rewards catalogue: image, title and cost of each prize; a tap selects the prize. */
class RewardsAdapter(private val rewards: ArrayList<Reward>,
                     private val context: Context,
                     private val listener: Listener?) :
        RecyclerView.Adapter<RewardsAdapter.RewardViewHolder>() {

    interface Listener {
        fun onRewardClick(reward: Reward)
    }

    /**
     * Finds the three views once per holder; if the layout lacks any of these ids, creating the
     * holder throws.
     */
    class RewardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: AppCompatImageView = view.findViewById<AppCompatImageView>(R.id.image)!!
        val title: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.title)!!
        val cost: AppCompatTextView = view.findViewById<AppCompatTextView>(R.id.costText)!!
    }

    override fun getItemCount(): Int = rewards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed so layout params resolve.
        return RewardViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_reward_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
        val reward = rewards[position]
        holder.title.text = reward.title
        holder.cost.text = reward.costText
        // Both a null URL and an empty URL count as no image.
        if (reward.imageUrl?.isNotEmpty() == true) {
            Picasso.with(context).load(reward.imageUrl).into(holder.image)
        } else {
            // A recycled holder may still have a load running for its previous reward; cancelling
            // it first keeps that image from landing after the view was cleared.
            Picasso.with(context).cancelRequest(holder.image)
            holder.image.setImageDrawable(null)
        }
        // The lambda captures the reward bound now, so a recycled row always reports its current
        // reward. With no listener, taps do nothing.
        holder.itemView.setOnClickListener { listener?.onRewardClick(reward) }
    }
}
