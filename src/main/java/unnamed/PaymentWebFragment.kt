/*
 * Shows a payment gateway page in a WebView, then polls an invoice request to learn whether the
 * invoice was paid. newInstance packs an InitPaymentResponse (as JSON) and an invoice ID into the
 * arguments, onCreate restores them, and onResume loads the gateway redirect URL once. The
 * WebViewClient watches navigation: reaching the success URL records redirectTime and starts
 * requestInvoice, the error URL shows a dialog, and PDF links open in another app. Invoice results
 * arrive through onTaskFinished and go to handleInvoiceResponse, which either reports to the
 * host's PaymentFragmentListener or schedules another request.
 */
package unnamed

import it.fenvivo.generic.R
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.paygtw.InitPaymentResponse
import it.fenvivo.generic.rest.response.smarticket.InvoiceResponse
import it.fenvivo.generic.views.CustomWebView
import java.util.concurrent.Future

class PaymentWebFragment : BaseFragment() {

    /**
     * Both lateinit fields are filled from the arguments in onCreate and throw if read before it
     * runs.
     */
    private lateinit var initPaymentResponse: InitPaymentResponse
    private lateinit var invoiceId: String
    /**
     * Time the success URL was reached; failed invoice replies are retried only within 40000 ms of
     * it.
     */
    private var redirectTime: Long = 0
    /**
     * Start time of the latest invoice request, used to space retries at least 5000 ms apart.
     */
    private var invoiceRequestTime: Long = 0
    private val handler = Handler()
    private var listener: PaymentFragmentListener? = null
    private var shouldLoadUrl = true

    override fun getRootLayout(): CoordinatorLayout {
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun shouldCheckAppStatus(): Boolean {
        return false
    }

    override fun onRetryTask(taskTag: String, requestType: Int) {

    }

    /**
     * Future of the latest invoice request, replaced on each requestInvoice call.
     */
    private var pendingRequest: Future<*>? = null

    private fun cancelPendingRequest() {
        cancelFuture(pendingRequest)
    }

    override fun cancelPendingWork() {
    }

    interface PaymentFragmentListener {
        fun onRetryInvoice()
        fun onInvoiceError()
    }

    fun requestInvoice() {
        // Any earlier pending request is passed to cancelFuture before a new one replaces
        // pendingRequest.
        cancelPendingRequest()
        invoiceRequestTime = System.currentTimeMillis()
        pendingRequest = launchRequest(InvoiceRequest2(this.invoiceId, appContext!!), false)
    }


    /**
     * A successful reply ends polling. If the invoice is paid, a success dialog is shown and its
     * button calls onRetryInvoice; if it is unpaid or has no data, onInvoiceError is called at
     * once.
     */
    private fun handleInvoiceResponse(taskTag: String, response: Response?) {
        if (response != null && response.isSuccess) {
            val invoiceResponse: InvoiceResponse = response as InvoiceResponse
            val invoiceData = invoiceResponse.data
            if (invoiceData?.paid == true) {
                UiHelper.showResAppDialogWithListener(fragmentContext!!, R.string.payment_success_text, false, { dialog, which ->
                    if (listener != null) {
                        listener!!.onRetryInvoice()
                    }
                })
            } else {
                if (listener != null) {
                    listener!!.onInvoiceError()
                }
            }
        } else {
            // A failed or null reply keeps polling while now is within 40000 ms of redirectTime.
            // Example: redirect at 0, request at 1000 and failure at 3000 give a total of 2000, so
            // the next request is posted 3000 ms later, at 6000. A failure arriving at 41000 calls
            // onInvoiceError instead.
            val now = System.currentTimeMillis()
            if (now < (redirectTime + 40000)) {
                Logger.log("PayGtwWebviewFragment", "40000 not passed yet")
                val totalInvoiceRequestTime = now - invoiceRequestTime
                Logger.log("PayGtwWebviewFragment", "Time between getInvoice call and response: $totalInvoiceRequestTime")
                // A request that already took over 5000 ms is retried at once, with no delay.
                if (totalInvoiceRequestTime > 5000) {
                    requestInvoice()
                } else {
                    handler.postDelayed({ requestInvoice() }, 5000 - totalInvoiceRequestTime)
                }
            } else {
                if (listener != null) {
                    listener!!.onInvoiceError()
                }
            }
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, loadedFrom: Int) {
        super.onTaskFinished(taskTag, response, loadedFrom)
        // Only the task tag "L74HO" is handled here; every tag still reaches the base class first.
        when(taskTag) {
            "L74HO" -> handleInvoiceResponse(taskTag, response)
        }
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        // A loading message is shown while that task runs.
        when(taskTag) {
            "L74HO" -> showLoading(R.string.payment_info_getting_invoice)
        }
    }

    override fun getScreenName(): String {
        return "pagamento bnl"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement PaymentFragmentListener, otherwise attaching throws.
        if (context is PaymentWebFragment.PaymentFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both argument keys must be present, as newInstance sets them; without them the fragment
        // fails in onCreate.
        if (arguments != null && arguments!!.containsKey(key_init_payment) && arguments != null && arguments!!.containsKey(key_invoice_id)) {
            initPaymentResponse = fromJson(requireArguments().getString(key_init_payment)!!, InitPaymentResponse::class.java)
            invoiceId = requireArguments().getString(key_invoice_id)!!
        } else {
            throw RuntimeException("Parametro mancante!!")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(R.layout.m3_fragment_payment_web, container, false)
        val mProgressBar: ProgressBar? = fragmentView.findViewById(R.id.progressBar)
        // The progress bar starts hidden and is shown again by onPageStarted.
        mProgressBar?.visibility = View.GONE
        fragmentView.findViewById<CustomWebView>(R.id.webView)?.wv?.webViewClient = this.webViewClient
        fragmentView.findViewById<CustomWebView>(R.id.webView)?.wv?.webChromeClient = this.webChromeClient
        // JavaScript is enabled, and zoom works by pinch while the on-screen zoom buttons stay
        // hidden.
        fragmentView.findViewById<CustomWebView>(R.id.webView)?.wv?.settings?.javaScriptEnabled = true
        fragmentView.findViewById<CustomWebView>(R.id.webView).wv.settings.setSupportZoom(true)
        fragmentView.findViewById<CustomWebView>(R.id.webView).wv.settings.builtInZoomControls = true
        fragmentView.findViewById<CustomWebView>(R.id.webView).wv.settings.displayZoomControls = false
        return fragmentView
    }


    override fun onDetach() {
        super.onDetach()
        // Clearing the listener on detach makes the null-guarded callbacks do nothing afterwards.
        listener = null
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.payment_info_title)
        UiHelper.setActivityTitleRes(getLifecycleActivity(), R.string.payment_info_title)
        // The payment page is loaded only on the first resume
        if (shouldLoadUrl) {
            shouldLoadUrl = false
            // A null redirect URL is passed to loadUrl as an empty string.
            view?.findViewById<CustomWebView>(R.id.webView)?.wv?.loadUrl(initPaymentResponse.getRedirectUrl() ?: "")
        }
    }

    /**
     * Keeps the progress bar visible from page start to page finish.
     */
    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            val mProgressBar: ProgressBar? = this@PaymentWebFragment.view?.findViewById(R.id.progressBar)
            mProgressBar?.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            val mProgressBar: ProgressBar? = this@PaymentWebFragment.view?.findViewById(R.id.progressBar)
            mProgressBar?.visibility = View.VISIBLE
        }

        override fun onReceivedSslError(view: WebView?,
                                        handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val urlStr = request.url.toString()
            Logger.log("PayGtwWebviewFragment", "Url: $urlStr")
            if (urlStr == initPaymentResponse.getSuccessUrl()) {
                redirectTime = System.currentTimeMillis()
                this@PaymentWebFragment.requestInvoice()
                return true
            } else if (urlStr == initPaymentResponse.getErrorUrl()) {
                // The dialog is shown only while the fragment is added, but true is returned
                // either way, so the error page is never loaded.
                if (isFragmentAdded()) {
                    UiHelper.showResAppDialogWithListener(fragmentContext!!, R.string.payment_info_generic_gateway_error, false,
                            { dialog, which ->
                                if (listener != null) {
                                    listener!!.onRetryInvoice()
                                }
                            })
                }
                return true
            } else if (urlStr.endsWith(".pdf")) {
                // PDF links are handed to another app through an ACTION_VIEW intent instead of
                // being shown in the WebView.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)))
                return true

            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        // String variant for older platforms, handling the same three cases, except that the error
        // dialog also takes the app name as its title. A null url skips the checks and goes
        // straight to the default.
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            url?.let {
                Logger.log("PayGtwWebviewFragment", "Url: $url")
                if (url == initPaymentResponse.getSuccessUrl()) {
                    redirectTime = System.currentTimeMillis()
                    this@PaymentWebFragment.requestInvoice()
                    return true
                } else if (url == initPaymentResponse.getErrorUrl()) {
                    if (isFragmentAdded()) {
                        UiHelper.showResDialogWithListener(fragmentContext!!, R.string.app_name, R.string.payment_info_generic_gateway_error, false,
                                { dialog, which ->
                                    if (listener != null) {
                                        listener!!.onRetryInvoice()
                                    }
                                })
                    }
                    return true
                } else if (url.endsWith(".pdf")) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return true

                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * Forwards the page load progress to the progress bar.
     */
    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, progress: Int) {
            super.onProgressChanged(view, progress)
            val mProgressBar: ProgressBar? = this@PaymentWebFragment.view?.findViewById(R.id.progressBar)
            mProgressBar?.progress = progress
        }
    }

    companion object {
        private const val key_init_payment = "key_init_payment"
        private const val key_invoice_id = "key_invoice_id"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param initPayment Payment gateway parameter.
         * @return A new instance of this fragment.
         */
        fun newInstance(initPayment: InitPaymentResponse, invoiceId: String): Fragment {
            val fragment = PaymentWebFragment()
            val args = Bundle()
            // The response is stored as JSON so that onCreate can rebuild it with fromJson.
            args.putString(key_init_payment, toJson(initPayment))
            args.putString(key_invoice_id, invoiceId)
            return fragment.withArguments(args)
        }
    }
}
