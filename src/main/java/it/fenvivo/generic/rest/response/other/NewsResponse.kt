/*
 * Response that holds the feed items parsed from the rss_items field.
 */
package it.fenvivo.generic.rest.response.other

import it.fenvivo.generic.rest.response.base.Response

import unnamed.FeedItem
import unnamed.JsonField

class NewsResponse : Response() {

    @JsonField("rss_items")
    var rssItems: ArrayList<FeedItem>? = null

}
