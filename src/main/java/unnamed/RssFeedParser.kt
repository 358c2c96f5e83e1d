/*
 * Collects RSS entries as a SAX handler, turning each item element into a FeedItem that is
 * appended to items when the element closes. Opening a title, link, description or pubDate element
 * sets that element's flag and a fresh buffer. While a flag is set, characters appends text to the
 * buffer, and the closing tag decodes the buffered HTML into plain text on the current item. A
 * decoding error is logged and leaves that field as an empty string. items is never cleared, so
 * parsing several documents with one instance accumulates their entries.
 */
package unnamed

import android.text.Html
import java.nio.charset.Charset
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class RssFeedParser : DefaultHandler() {

    /**
     * Filled in document order, one entry per closed item element; read it only after parsing has
     * finished.
     */
    val items = ArrayList<FeedItem>()
    private var currentItem: FeedItem? = null
    /**
     * One buffer is shared by all four tracked fields. Each opening tag replaces it, so text
     * gathered for a field that has not closed is dropped when another tracked tag opens.
     */
    private var buffer: StringBuffer? = null
    private var inTitle = false
    private var inLink = false
    private var inDescription = false
    private var inPubDate = false

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        // Tags are matched on qName, so a prefixed name such as "dc:title" matches none of these
        // branches.
        when (qName) {
            "item" -> currentItem = FeedItem()
            "title" -> {
                inTitle = true
                buffer = StringBuffer()
            }
            "link" -> {
                inLink = true
                buffer = StringBuffer()
            }
            "description" -> {
                inDescription = true
                buffer = StringBuffer()
            }
            "pubDate" -> {
                inPubDate = true
                buffer = StringBuffer()
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        when (qName) {
            "item" -> {
                items.add(currentItem!!)
                currentItem = null
            }
            "title" -> {
                // Outside an item, for example the channel's own title, nothing is stored. The
                // flag and buffer then stay set until another tracked tag opens.
                if (currentItem != null && buffer != null) {
                    try {
                        // Encoding to UTF-8 bytes and decoding them back yields the same string
                        // for well-formed text. Html.fromHtml then removes markup and resolves
                        // entities, so "Tom &amp; Jerry" becomes "Tom & Jerry".
                        val decoded = String(buffer!!.toString().toByteArray(Charset.forName("UTF-8")), Charset.forName("UTF-8"))
                        currentItem!!.title = Html.fromHtml(decoded).toString()
                    } catch (e: Exception) {
                        Logger.logException(e)
                        currentItem!!.title = ""
                    } finally {
                        inTitle = false
                        buffer = null
                    }
                }
            }
            "link" -> {
                if (currentItem != null && buffer != null) {
                    try {
                        // Uses the same round trip and HTML decoding as the title, so entities in
                        // the URL, such as &amp; between query parameters, become plain
                        // characters.
                        currentItem!!.link = Html.fromHtml(String(buffer!!.toString().toByteArray(Charset.forName("UTF-8")), Charsets.UTF_8)).toString()
                    } catch (e: Exception) {
                        Logger.logException(e)
                        currentItem!!.link = ""
                    } finally {
                        inLink = false
                        buffer = null
                    }
                }
            }
            "description" -> {
                if (currentItem != null && buffer != null) {
                    try {
                        val decoded = String(buffer!!.toString().toByteArray(Charset.forName("UTF-8")), Charset.forName("UTF-8"))
                        currentItem!!.description = Html.fromHtml(decoded).toString()
                    } catch (e: Exception) {
                        Logger.logException(e)
                        currentItem!!.description = ""
                    } finally {
                        inDescription = false
                        buffer = null
                    }
                }
            }
            "pubDate" -> {
                if (currentItem != null && buffer != null) {
                    try {
                        // The date is kept as the decoded text. It is not parsed into a date value
                        // here.
                        currentItem!!.pubDate = Html.fromHtml(String(buffer!!.toString().toByteArray(Charset.forName("UTF-8")), Charsets.UTF_8)).toString()
                    } catch (e: Exception) {
                        Logger.logException(e)
                        currentItem!!.pubDate = ""
                    } finally {
                        inPubDate = false
                        buffer = null
                    }
                }
            }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // A parser may deliver one run of text across several calls, so each call appends instead
        // of replacing. When a flag is set but no buffer exists, the ?. call skips the append.
        when {
            inTitle -> {
                try {
                    buffer?.append(String(ch, start, length))
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            inLink -> {
                try {
                    buffer?.append(String(ch, start, length))
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            inDescription -> {
                try {
                    buffer?.append(String(ch, start, length))
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
            inPubDate -> {
                try {
                    buffer?.append(String(ch, start, length))
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }
    }
}
