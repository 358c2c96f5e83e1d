/*
 * Shows a title and an image, both given as resource ids, in a fragment built by newInstance.
 * newInstance stores the two ids in the arguments bundle under the keys that onCreate reads back,
 * and onCreateView puts them into the inflated layout.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R

class TitleImageFragment : Fragment() {
    private var titleResId: Int? = null
    private var imageResId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both keys are required, so a fragment created without newInstance throws at creation
        // instead of silently reading getInt's default of 0.
        if (arguments == null || !arguments!!.containsKey("key_title") || !arguments!!.containsKey(
                "key_image_id"
            )
        ) throw RuntimeException("Missing parameters")
        titleResId = arguments!!.getInt("key_title")
        imageResId = arguments!!.getInt("key_image_id")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_title_image, container, false)
        // The ids are set in onCreate, which runs before onCreateView, so the !! holds.
        v.findViewById<AppCompatTextView>(R.id.tvTitle).setText(titleResId!!)
        val iv = v.findViewById<AppCompatImageView>(R.id.ivImage)
        iv.setImageResource(imageResId!!)
        return v
    }

    companion object {
        fun newInstance(
            titleResId: Int, imageResId: Int
        ): Fragment {
            val bundle = Bundle()
            bundle.putInt("key_title", titleResId)
            bundle.putInt("key_image_id", imageResId)
            val fragment: Fragment = TitleImageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
