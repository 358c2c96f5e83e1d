/*
 * Builds the credits view in code. An HTML string resource, filled with the app name and version,
 * becomes a padded text view inside a scroll view, which is placed into the container of the
 * shared base layout.
 */
package it.fenvivo.generic.activities

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

import it.fenvivo.generic.R

import unnamed.Analytics

/** Credits screen of the drawer: the app's name and version and the open-source libraries it is built on. */
class Credits1Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.nav_credits)

        // 16 dp converted to pixels: at a density of 2.0 that is 32 px, and toInt truncates any
        // fractional result.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val creditsText = AppCompatTextView(this)
        creditsText.setPadding(padding, padding, padding, padding)
        creditsText.text = HtmlCompat.fromHtml(
            getString(R.string.credits_text, getString(R.string.app_name), Analytics.getAppVersion(this)),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Without a link movement method the links in the HTML would be shown but would not
        // respond to taps.
        creditsText.movementMethod = LinkMovementMethod.getInstance()

        val scrollView = ScrollView(this)
        scrollView.addView(creditsText)
        // The shared toolbar layout shows the title, with up going back to the drawer.
        setContentView(R.layout.activity_base)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<FrameLayout>(R.id.fragment_container).addView(scrollView)
    }

    /**
     * Up only closes this screen and returns to whatever opened it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
