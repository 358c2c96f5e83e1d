/*
 * Shows one Shop's details. newInstance stores the shop as JSON in the arguments, onCreate parses
 * it back, and onCreateView shows the name plus one ShopDetailItemView row per available field.
 * The host context must implement ShopDetailsListener, which onAttach checks. onViewCreated then
 * sets up the action bar with an up button and the shop details title.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.views.LinearLayoutWithSeparator
import it.fenvivo.generic.views.ShopDetailItemView

class ShopDetailsFragment : BaseFragment() {

    private lateinit var shop: Shop
    private var listener: ShopDetailsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a ShopDetailsListener fails at once with a RuntimeException, so every
        // host must implement the interface even though it has no methods.
        if (context is ShopDetailsListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnTicketShopDetailsFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val bundle = arguments
        // Without a KEY_SHOP argument, as when newInstance is bypassed, this throws, so shop is
        // set before onCreateView reads it.
        if (bundle != null && bundle.containsKey(KEY_SHOP)) {
            val json = bundle.getString(KEY_SHOP)!!
            shop = fromJson(json, Shop::class.java)
        } else {
            throw RuntimeException("Missing parameters!!")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_shop_details, container, false)
        rootView.apply {
            rootView.findViewById<AppCompatTextView>(R.id.fragment_shop_details_name).apply {
                text = shop.name
            }

            // The address row is added only for a non-empty address; null or empty skips it.
            if (shop.address != null && shop.address?.isNotEmpty() == true) {
                rootView.findViewById<LinearLayoutWithSeparator>(R.id.fragment_shop_details_items).apply {
                    addView(ShopDetailItemView(this@ShopDetailsFragment.context!!).apply {
                        setTitle(this@ShopDetailsFragment.getString(R.string.shop_address))
                        setValue(shop.address!!)
                    })
                }
            }

            // A null city makes the safe call give null, which is not true, so the row is skipped.
            if (shop.city?.isNotEmpty() == true) {
                rootView.findViewById<LinearLayoutWithSeparator>(R.id.fragment_shop_details_items).apply {
                    addView(ShopDetailItemView(this@ShopDetailsFragment.context!!).apply {
                        setTitle(this@ShopDetailsFragment.getString(R.string.shop_city))
                        setValue(shop.city!!)
                    })
                }
            }

            // The recharge-card row is always added; a null isRechargeCard shows "no", just like
            // false.
            rootView.findViewById<LinearLayoutWithSeparator>(R.id.fragment_shop_details_items).apply {
                addView(ShopDetailItemView(this@ShopDetailsFragment.context!!).apply {
                    setTitle(this@ShopDetailsFragment.getString(R.string.is_recharge_card))
                    setValue(if (shop.isRechargeCard == true) {
                        this@ShopDetailsFragment.getString(R.string.yes)
                    } else {
                        this@ShopDetailsFragment.getString(R.string.no)
                    })
                })
            }
        }
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two-argument call changes only the bits in mask 16; the one-argument call then sets
        // the whole option set to 8.
        actionBar?.setDisplayOptions(0, 16)
        actionBar?.setDisplayOptions(8)
        setTitleRes(R.string.map_ticket_shops_fragment_title_shop_details)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
    }

    override fun getRootLayout(): CoordinatorLayout {
        // Throws when the view has not been created yet.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun shouldRequestLocation(): Boolean {
        return false
    }

    override fun onRetryTask(taskTag: String, requestCode: Int) {}

    override fun cancelPendingWork() {}

    override fun getScreenName(): String {
        return "shop_details"
    }

    /**
     * Empty interface that the host context must implement for onAttach to succeed.
     */
    interface ShopDetailsListener {}

    companion object {

        private const val KEY_SHOP = "key.shop"

        /**
         * The shop travels as a JSON string in the arguments bundle, so onCreate can rebuild it
         * when the fragment is recreated.
         */
        fun newInstance(shop: Shop): BaseFragment {
            val fragment = ShopDetailsFragment()
            val args = Bundle().apply {
                putString(KEY_SHOP, toJson(shop))
            }
            fragment.arguments = args
            return fragment
        }

    }

}
