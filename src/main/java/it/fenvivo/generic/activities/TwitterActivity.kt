/*
 * Builds a WebView in code as the whole content and loads the profile page of the account named by
 * the twitter_account string.
 */
package it.fenvivo.generic.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import it.fenvivo.generic.R

/** Twitter screen: shows the public timeline of the app's Twitter account in a web view. */
class TwitterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // Links inside the timeline stay in this screen.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // The string resource supplies only the path that follows the host.
        webView.loadUrl("https://twitter.com/" + getString(R.string.twitter_account))
    }
}
