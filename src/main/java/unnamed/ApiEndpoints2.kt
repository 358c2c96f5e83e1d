/*
 * Builds the backend endpoint URLs for purchases, invoices, the greenapes integration, agencies,
 * products, stops and tax codes. Every URL passes through ServerHosts.url, and all but the
 * tax-codes URL are built by apiUrl under the api/v2 prefix. URLs that carry an id come from
 * templates with one %s, which the format functions fill in.
 */
package unnamed

class ApiEndpoints2 {

    companion object {
        /**
         * Each property has a custom getter, so its string is rebuilt through ServerHosts.url on
         * every read instead of being fixed when the companion object is first loaded.
         */
        val purchasesUrl get() = apiUrl(
            "purchases/"
        )

        val redeemUrl get() = apiUrl(
            "purchases/redeem/"
        )

        private val invoiceUrlFormat get() = apiUrl(
            "invoices/%s/"
        )

        private val purchaseUrlFormat get() = apiUrl(
            "purchases/%s/"
        )

        private val invoiceSendUrlFormat get() = apiUrl(
            "invoices/%s/send/"
        )

        private val purchaseTransferUrlFormat get() = apiUrl(
            "purchases/%s/transfer/"
        )

        val greenapesConnectUrl get() = apiUrl(
            "greenapes/connect/"
        )

        val greenapesDisconnectUrl get() = apiUrl(
            "greenapes/disconnect/"
        )

        val greenapesProfileUrl get() = apiUrl(
            "greenapes/profile/"
        )

        private val greenapesTicketValidationUrl get() = apiUrl(
            "greenapes/ticket_validation/"
        )

        val agenciesUrl get() = apiUrl(
            "agencies/"
        )

        val productsUrl get() = apiUrl(
            "products/"
        )

        private val productsSearchUrl get() = apiUrl(
            "products/search/"
        )

        /**
         * Unlike the other paths, this one has no trailing slash.
         */
        private val travelConditionsUrl get() = apiUrl(
            "condizioni_generali_di_viaggio"
        )

        val productsSearchByLocationUrl get() = apiUrl(
            "products/search_by_location/"
        )

        val stopsSearchUrl get() = apiUrl(
            "stops/search/"
        )

        /**
         * Reads the agency id from AppStorage on every access, so the vendor query always matches
         * the currently stored agency.
         */
        private val taxCodesPath get() = "tax_codes/request_types/?vendor=${AppStorage.getInstance().agencyId}"

        /**
         * Built directly rather than through apiUrl, so this path sits outside the api/v2 prefix.
         */
        val taxCodesFullUrl get() = ServerHosts.url("https://tickets-backend.example/$taxCodesPath")

        /**
         * String.format fills the template's single %s with the id. For example, invoiceId "42"
         * turns the "invoices/%s/" segment into "invoices/42/".
         */
        fun formatInvoiceUrl(invoiceId: String): String =
            String.format(invoiceUrlFormat, invoiceId)

        fun formatPurchaseUrl(purchaseCode: String): String =
            String.format(purchaseUrlFormat, purchaseCode)

        fun formatInvoiceSendUrl(invoiceId: String): String =
            String.format(invoiceSendUrlFormat, invoiceId)

        fun formatPurchaseTransferUrl(ticketId: String): String =
            String.format(purchaseTransferUrlFormat, ticketId)

        private fun apiUrl(path: String) = ServerHosts.url("https://tickets-backend.example/api/v2/$path")
    }
}
