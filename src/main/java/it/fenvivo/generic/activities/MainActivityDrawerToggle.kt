/*
 * Ties the drawer to the toolbar's home button, passing R.string.open as the open description; the
 * open and close callbacks are overridden with empty bodies.
 */
package it.fenvivo.generic.activities

import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout

import it.fenvivo.generic.R

internal class MainActivityDrawerToggle(activity: MainActivity, layout: View) :
        ActionBarDrawerToggle(activity, layout as DrawerLayout, R.string.open, 0) {

    override fun onDrawerOpened(drawerView: View) {

    }

    override fun onDrawerClosed(view: View) {

    }
}
