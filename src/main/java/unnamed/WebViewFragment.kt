/*
 * Shows a URL inside a fragment: newInstance packs url, title and a navigation flag into
 * arguments, and onCreate reads them back. On the first resume after the view is built, a PDF URL
 * is handed to an external viewer through ACTION_VIEW; any other URL is fetched with
 * UrlHtmlRequest, and the task callbacks tagged 57iKLIAs show the progress bar and load the
 * returned HTML. PageClient keeps the progress bar in step with page loads, sends PDF links to the
 * external viewer and, when navigation is prevented, stops the WebView from following links.
 */
package unnamed

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.news.UrlHtmlResponse
import it.fenvivo.generic.views.CustomWebView
import java.util.concurrent.Future

class WebViewFragment : BaseFragment() {
    /**
     * Set in onCreate from key_url; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var url: String
    private var title: String? = null
    /**
     * When true, PageClient returns true for every non-PDF link, so the WebView stays on the
     * loaded page.
     */
    private var preventNavigation = false
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Future of the running HTML fetch; it is cancelled before a new fetch starts and when the
     * base class calls cancelPendingWork.
     */
    private var pendingTask: Future<*>? = null
    private var firstResume = true
    private val pageClient = PageClient()

    override fun getScreenName(): String {
        return ""
    }

    override fun shouldCheckAppStatus(): Boolean {
        return false
    }

    override fun cancelPendingWork() {
        cancelTask()
    }

    override fun getRootLayout(): CoordinatorLayout {
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws.
        if (context !is OnFragmentInteractionListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        listener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key_url fail fast with a RuntimeException.
        if (arguments == null || !requireArguments().containsKey("key_url")) throw RuntimeException(
            "Parametro mancante!!"
        )
        url = requireArguments().getString("key_url") as String
        // Falls back to an empty title, since newInstance leaves key_title out when the title is
        // empty.
        title = requireArguments().getString("key_title", "")
        preventNavigation = requireArguments().getBoolean("key_prevent_navigation", false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.embedded_web_view_layout, container, false)
        // Reset only for non-PDF URLs: a recreated view reloads its page, while a PDF URL keeps
        // the flag false, so returning from the external viewer does not open the PDF again.
        if (!url.endsWith(".pdf")) firstResume = true
        // The progress bar starts hidden and indeterminate, and the task and page callbacks show
        // or hide it.
        val pb: ProgressBar? = view.findViewById(R.id.progressBar)
        if (pb != null) pb.visibility = View.GONE
        val pbInd: ProgressBar? = view.findViewById(R.id.progressBar)
        if (pbInd != null) pbInd.isIndeterminate = true
        val cwv: CustomWebView = view.findViewById(R.id.webView)
        // Routes page events to PageClient, then enables JavaScript, DOM storage, content and file
        // access, and pinch zoom without on-screen zoom buttons.
        cwv.wv.webViewClient = pageClient
        cwv.wv.settings.javaScriptEnabled = true
        cwv.wv.settings.domStorageEnabled = true
        cwv.wv.settings.allowContentAccess = true
        cwv.wv.settings.allowFileAccess = true
        cwv.wv.settings.setSupportZoom(true)
        cwv.wv.settings.builtInZoomControls = true
        cwv.wv.settings.displayZoomControls = false
        return view
    }

    override fun onDetach() {
        super.onDetach()
    }

    private fun cancelTask() {
        cancelFuture(pendingTask)
    }

    override fun onResume() {
        super.onResume()
        if (!title.isNullOrEmpty()) UiHelper.setActivityTitleText(lifecycleActivity, title as String)
        // This second call always runs, so a null or empty title clears the activity title.
        UiHelper.setActivityTitleText(lifecycleActivity, title ?: "")
        // Runs only on the first resume after the view is created, so coming back from the PDF
        // viewer, or from another screen while the view is kept, neither reloads nor reopens anything.
        if (firstResume) {
            firstResume = false
            // A PDF URL never reaches startLoading; the intent is fired only while the fragment is
            // added and started.
            if (url.endsWith(".pdf")) {
                if (isContextAvailable(this)) {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
                return
            }
            startLoading()
        }
    }

    private fun startLoading() {
        // Cancelling first keeps at most one fetch pending.
        cancelTask()
        var ctx = appContext
        // Throws if appContext is null.
        pendingTask = submit(UrlHtmlRequest(url, ctx!!))
    }

    fun goBackInWebView(): Boolean {
        // Lets the host consume a back press: true means the WebView stepped back, false means it
        // had no history. view!! throws when called without a view.
        val cwv: CustomWebView = view!!.findViewById(R.id.webView)
        return if (cwv.wv.canGoBack()) {
            cwv.wv.goBack()
            true
        } else {
            false
        }

    }

    private fun handleResponse(response: Response?) {
        try {
            if (response != null && response.isSuccess) {
                // The cast and newsHtml!! throw if the success response is not a UrlHtmlResponse
                // with HTML.
                val uhr = response as UrlHtmlResponse
                val cwv: CustomWebView = view!!.findViewById(R.id.webView)
                // Using url as the base URL lets relative links and resources in the HTML resolve
                // against the original page.
                cwv.wv.loadDataWithBaseURL(
                    url,
                    uhr.newsHtml!!,
                    "text/html",
                    "UTF-8",
                    ""
                )
                val cwv2: CustomWebView = view!!.findViewById(R.id.webView)
                cwv2.wv.requestFocus()
            } else {
                val cwv: CustomWebView = view!!.findViewById(R.id.webView)
                cwv.wv.loadUrl("")
            }
        } finally {
            // Runs even when loading throws, so the progress bar never stays visible after the
            // task ends; view?. covers a destroyed view.
            val pb: View? = view?.findViewById(R.id.progressBar)
            pb?.visibility = View.GONE
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, resId: Int) {
        // Results with any other tag are ignored.
        if (taskTag == "57iKLIAs") handleResponse(response)
    }

    override fun onTaskStarted(taskTag: String) {
        if (taskTag == "57iKLIAs") view?.findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    override fun onRetryTask(taskTag: String, resId: Int) {

    }

    interface OnFragmentInteractionListener {

    }

    /**
     * Shows the progress bar while a page loads and hides it when the page finishes.
     */
    private inner class PageClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            val pb: View? = this@WebViewFragment.view?.findViewById(R.id.progressBar)
            pb?.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            val pb: View? = this@WebViewFragment.view?.findViewById(R.id.progressBar)
            pb?.visibility = View.VISIBLE
        }

        @TargetApi(24)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // WebResourceRequest overload used from API 24; the String overload below applies the
            // same rules on older versions.
            val shouldOverrideUrlL =  request.url.toString()
            Logger.debug(
                "jF2O",
                "Url: $shouldOverrideUrlL"
            )

            // Returning true stops the WebView from loading the PDF itself, even when the fragment
            // is not started and no intent is fired.
            if (shouldOverrideUrlL.endsWith(".pdf")) {
                if (isContextAvailable(this@WebViewFragment)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shouldOverrideUrlL))
                    startActivity(intent)
                }
                return true
            }
            return if (isNavigationPrevented(this@WebViewFragment))
                true
            else
                super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldOverrideUrlLoading(webView: WebView, url: String?): Boolean {
            // A null URL skips every check and goes straight to the default handling.
            url?.let {
                Logger.debug("jF2O", "Url: $url")
                if (it.endsWith(".pdf")) {
                    if (isContextAvailable(this@WebViewFragment)) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                    return true
                }
                return if (isNavigationPrevented(this@WebViewFragment))
                    true
                else
                    super.shouldOverrideUrlLoading(webView, url)
            }
            return super.shouldOverrideUrlLoading(webView, url)
        }
    }

    companion object {

        /**
         * key_title is stored only when the title is non-empty, and the returned Fragment comes
         * from withArguments.
         */
        fun newInstance(
            url: String,
            title: String? = null,
            preventNavigation: Boolean = false
        ): Fragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putString("key_url", url)
            args.putBoolean("key_prevent_navigation", preventNavigation)
            if (!title.isNullOrEmpty()) args.putString("key_title", title)
            return fragment.withArguments(args)
        }

        private fun isNavigationPrevented(webViewFragment: WebViewFragment): Boolean {
            return webViewFragment.preventNavigation
        }

        private fun isContextAvailable(webViewFragment: WebViewFragment): Boolean {
            // Guards every startActivity call, so links tapped while the fragment is not added and
            // started open nothing.
            return webViewFragment.isAddedAndStarted
        }
    }
}
