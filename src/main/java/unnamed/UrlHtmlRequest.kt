/*
 * Fetches the page at a given URL with a fixed User-Agent header. On success it returns the body
 * as HTML text, and on error a failed Response that carries the status code.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.news.UrlHtmlResponse

class UrlHtmlRequest(url: String, context: Context) : ApiRequest(url, 1, context) {

    init {
        addHeader("User-Agent", "PostmanRuntime/7.26.8")
    }

    override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response {
        // The pair's first value becomes the status code and its second the HTML body, and
        // isSuccessful decides which one is used.
        val pair: Pair<Int, String?> = readBody(callResponse!!, CUSTOM_LABEL)
        return if (callResponse.isSuccessful) {
            val response = UrlHtmlResponse(true)
            response.newsHtml = pair.second
            response
        } else {
            val response = it.fenvivo.generic.rest.response.base.Response(false)
            response.setStatusCode(pair.first)
            response
        }
    }

    override fun getTaskTag(): String {
        return CUSTOM_LABEL
    }

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    companion object {
        private const val CUSTOM_LABEL = "57iKLIAs"
    }

}
