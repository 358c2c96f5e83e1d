/*
 * Gson model of a feed item; pubDate stays raw text, and any key that is absent leaves its field
 * null.
 */
package unnamed

/** One news item of the RSS feed (from RssFeedParser or the "rss_items" of NewsResponse). */
class FeedItem {
    @JsonName("title")
    var title: String? = null

    @JsonName("link")
    var link: String? = null

    @JsonName("description")
    var description: String? = null

    @JsonName("pubDate")
    var pubDate: String? = null
}
