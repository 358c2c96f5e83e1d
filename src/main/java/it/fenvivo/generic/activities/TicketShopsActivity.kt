/*
 * Shows the ticket shop list and opens a shop's details when a shop is reported by the list
 * fragment or by the map presenter. Both callbacks push the same details fragment, so the details
 * screen does not depend on where the shop was picked.
 */
package it.fenvivo.generic.activities

import it.fenvivo.generic.R
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.TicketShopsFragment
import unnamed.MapPresenter
import unnamed.Shop
import unnamed.ShopDetailsFragment

class TicketShopsActivity : BaseActivity(),
        TicketShopsFragment.OnTicketShopFragmentInteractionListener,
        MapPresenter.MapPresenterListener,
        ShopDetailsFragment.ShopDetailsListener {

    /**
     * Sends the shop to the same details screen as onShopChosen.
     */
    override fun onShopSelected(shop: Shop) {
        replaceFragment(ShopDetailsFragment.newInstance(shop), true, "TicketShopsFragment")
    }

    override fun onShopChosen(shop: Shop) {
        replaceFragment(ShopDetailsFragment.newInstance(shop), true, "TicketShopsFragment")
    }

    /**
     * Returns null when no view with that id exists or the view is not a Toolbar.
     */
    override fun getToolbar(): Toolbar? {
        val view = findViewById<View>(R.id.toolbar)
        if (view is Toolbar) {
            return view
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_shops)
        showScreen(TicketShopsFragment.newInstance(), false)
    }

    override fun shouldShowHomeButton(): Boolean {
        return true
    }

    override fun getFragmentLayoutId(): Int {
        return R.id.flMainContainer
    }

    companion object {
    }
}
