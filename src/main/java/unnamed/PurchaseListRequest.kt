/*
 * Fetches one page of purchases, either expired or valid, and keeps each successful page in
 * TicketCache so that a repeat request within the cache lifetime is answered without the network.
 * The cache key is the purchases URL plus the request parameters, so any change in page, page size
 * or agency group yields a separate entry.
 */
package unnamed

import android.content.Context
import android.content.Intent
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.PurchasesResponse

class PurchaseListRequest(
    ctx: Context,
    val expired: Boolean,
    val page: Int = 1,
    agencyGroup: String? = null
) : ApiRequest(ApiEndpoints2.purchasesUrl, 1, ctx) {

    /**
     * Adds the requested page number to the finishing intent under extra_page.
     */
    override fun addFinishExtras(intent: Intent) {
        super.addFinishExtras(intent)
        intent.putExtra("extra_page", page)
    }

    init {
        putBoolean("expired", expired)
        putNumber("page", page)
        // Only valid-purchase requests carry a page size; expired requests send none.
        if (!expired) {
            putNumber(
                "page_size",
                AppStorage.getInstance().validPurchasesPageSize
            );
        }
        // A non-empty agencyGroup argument wins; otherwise the stored one is sent, and nothing is
        // sent if that is empty too.
        if (agencyGroup != null && !agencyGroup.isEmpty()) {
            putString(
                "agency_group",
                agencyGroup
            )
        } else {
            val storedAgencyGroup = AppStorage.getInstance().agencyGroup
            if (storedAgencyGroup.isNotEmpty())
                putString(
                    "agency_group",
                    storedAgencyGroup
                )
        }
    }

    override fun performRequest(): Response? {
        val cache = TicketCache.instance
        val urlBuilder = StringBuilder()
        // The key must be built exactly as in handleResponse, or a stored page will never be found.
        urlBuilder.append(ApiEndpoints2.purchasesUrl).append("?")
        if (getParams() != null)
            urlBuilder.append(getParams()!!.toString())
        val cachedResp = cache.getCachedTickets(
            urlBuilder.toString()
        )
        // On a cache hit, the list goes into one of the two purchase fields, chosen by expired,
        // and next comes from the cached note.
        if (cachedResp != null) {
            val resp = PurchasesResponse(true)
            if (expired)
                resp.activePurchases = cachedResp!!.first
            else
                resp.inactivePurchases = cachedResp!!.first
            resp.next = cachedResp!!.second
            // enabled mirrors the expired flag, matching what handleResponse sets on a fresh
            // response.
            resp.enabled = expired
            return resp
        }
        return super.performRequest()
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        val resp = parseResponse(callResponse!!, "UZV", PurchasesResponse::class.java)
        // Failed or unexpected responses are returned as they are and never cached.
        if (resp !is PurchasesResponse || !resp.isSuccess) return resp
        resp.enabled = expired
        val urlBuilder = StringBuilder()
        urlBuilder.append(ApiEndpoints2.purchasesUrl).append("?")
        if (getParams() != null)
            urlBuilder.append(getParams()!!.toString())
        // Throws if a successful response has no purchases list; any existing entry for the same
        // key is replaced.
        TicketCache.instance
            .put(urlBuilder.toString(), resp.purchases!!, expired, resp.next)
        return resp
    }

    override val contentType: String
        get() = "text/plain; charset=utf-8"

    override fun getTaskTag(): String {
        return "UZV"
    }

    companion object
}
