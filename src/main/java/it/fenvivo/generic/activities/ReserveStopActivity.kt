/*
 * Hosts StopReservationFragment inside the activity_reserve_seat layout and implements its
 * listener. The base class places fragments in the container id and uses the toolbar and
 * home-button settings returned by the overrides.
 */
package it.fenvivo.generic.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.StopReservationFragment

class ReserveStopActivity : BaseActivity(), StopReservationFragment.Listener {
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reserve_seat)
        // The boolean is passed as false to replaceFragment.
        replaceFragment(StopReservationFragment.newInstance(), false)
    }

    override fun getFragmentLayoutId(): Int {
        return R.id.fragment_container
    }

    public override fun getToolbar(): Toolbar? {
        return findViewById<View>(R.id.toolbar) as? Toolbar
    }

    override fun shouldShowHomeButton(): Boolean = true

}
