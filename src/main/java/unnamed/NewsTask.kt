/*
 * Reads the feed body as text. On success it parses the body with SAX, using RssFeedParser as the
 * handler, and wraps the collected items and the HTTP status in a NewsResponse.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.other.NewsResponse
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource

/**
 * Loads the app manager's RSS news feed (ApiUrls.newsPath) and returns its items in a NewsResponse.
 */
class NewsTask(ctx: Context) : ApiRequest(ApiUrls.newsPath, 1, ctx) {

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        val pair = readBody(callResponse!!, TAG)
        // A failed HTTP status or a missing body gives a plain unsuccessful Response. That
        // Response still carries the status code that readBody returned.
        if (!callResponse.isSuccessful || pair.second == null) {
            val response = Response(false)
            response.setStatusCode(pair.first)
            return response
        }
        val parser = RssFeedParser()
        // Malformed XML makes the SAX parser throw. Nothing here catches it, so the exception
        // reaches whoever called handleResponse.
        SAXParserFactory.newInstance().newSAXParser().parse(InputSource(StringReader(pair.second!!)), parser)
        val response = NewsResponse()
        response.rssItems = parser.items
        response.setStatusCode(pair.first)
        return response
    }

    override fun getTaskTag(): String {
        return TAG
    }

    override val contentType: String
        get() = "application/rss+xml; charset=utf-8"

    companion object {
        private const val TAG = "1Tb6P5iw"
    }
}
