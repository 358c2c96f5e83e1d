/*
 * Hosts a news list fragment and swaps in a web page fragment for a tapped item. The list fragment
 * is placed once in onCreate. NewsFragment reports clicks back through onItemClick, which replaces
 * the list with a web view for the item's link and title. The toolbar home button runs the back
 * action.
 */
package it.fenvivo.generic.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import unnamed.FeedItem
import unnamed.NewsFragment
import unnamed.WebViewFragment

class NewsActivity : BaseActivity(), NewsFragment.NewsListener, WebViewFragment.OnFragmentInteractionListener {

    companion object {}


    override fun onItemClick(item: FeedItem) {
        // Both link and title must be non-null, or the !! operators throw before any fragment is
        // built.
        replaceFragment(WebViewFragment.newInstance(item.link!!, item.title!!), true, NewsFragment.TAG)
    }

    override fun getToolbar() = findViewById<Toolbar>(R.id.toolbar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        replaceFragment(NewsFragment.newInstance(), false)
    }

    override fun getFragmentLayoutId() = R.id.fragment_container
    override fun shouldShowHomeButton() = true
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
