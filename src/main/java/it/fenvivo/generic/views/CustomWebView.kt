/*
 * Wraps a WebView with a connection-error box whose visibility is driven by messages on one
 * main-thread handler shared by every instance. Each page start queues message 710 half a second
 * later, and that message hides the box if it is visible. A main-frame load error cancels pending
 * 710 messages and sends 125, which shows the box at once. Tapping the box reloads the page, which
 * starts the cycle again.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class CustomWebView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private lateinit var layoutConnectionError: View
    lateinit var wv: WebView

    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_element_web_view, this, false)
        addView(view)
        wv = view.findViewById(R.id.contentWebViewWV)
        layoutConnectionError = view.findViewById(R.id.connectionErrorBox)
        wv.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val message = Message()
                message.what = 710
                message.obj = layoutConnectionError
                // The 500 ms delay lets an error that arrives soon after the start remove this
                // message before it can hide the box.
                CustomWebView.handler.sendMessageDelayed(message, 500)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Errors for sub-resources are ignored; only main-frame failures show the box.
                if (request?.isForMainFrame != true) return

                val message = Message()
                message.what = 125
                message.obj = layoutConnectionError

                CustomWebView.handler.removeMessages(710)
                CustomWebView.handler.sendMessage(message)
            }

        }
        layoutConnectionError.setOnClickListener { wv.reload() }
    }

    companion object {
        /**
         * The target view travels in msg.obj, so one static handler serves all instances; unknown
         * codes are still reported as handled.
         */
        val handler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            val webView = msg.obj as View
            when(msg.what) {
                710 -> {
                    if (webView.visibility == View.VISIBLE) {
                        webView.visibility = View.GONE
                    }
                }
                125 -> {
                    webView.visibility = View.VISIBLE
                }
            }
            return@Callback true
        })
    }

}
