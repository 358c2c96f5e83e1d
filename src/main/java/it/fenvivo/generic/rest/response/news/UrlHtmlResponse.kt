/*
 * Response that carries news HTML from the news_html field, built empty or with a success flag.
 */
package it.fenvivo.generic.rest.response.news

import it.fenvivo.generic.rest.response.base.Response

import unnamed.JsonField

class UrlHtmlResponse : Response {

    @JsonField("news_html")
    var newsHtml: String? = null

    constructor() : super()

    constructor(success: Boolean) : super(success)

}
