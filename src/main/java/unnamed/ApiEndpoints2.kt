package unnamed

class ApiEndpoints2 {

    companion object {
        val purchasesUrl = apiUrl(
            "purchases/"
        )

        val redeemUrl = apiUrl(
            "purchases/redeem/"
        )

        private val invoiceUrlFormat = apiUrl(
            "invoices/%s/"
        )

        private val purchaseUrlFormat = apiUrl(
            "purchases/%s/"
        )

        private val invoiceSendUrlFormat = apiUrl(
            "invoices/%s/send/"
        )

        private val purchaseTransferUrlFormat = apiUrl(
            "purchases/%s/transfer/"
        )

        val greenapesConnectUrl = apiUrl(
            "greenapes/connect/"
        )

        val greenapesDisconnectUrl = apiUrl(
            "greenapes/disconnect/"
        )

        val greenapesProfileUrl = apiUrl(
            "greenapes/profile/"
        )

        private val greenapesTicketValidationUrl = apiUrl(
            "greenapes/ticket_validation/"
        )

        val agenciesUrl = apiUrl(
            "agencies/"
        )

        val productsUrl = apiUrl(
            "products/"
        )

        private val productsSearchUrl = apiUrl(
            "products/search/"
        )

        private val travelConditionsUrl = apiUrl(
            "condizioni_generali_di_viaggio"
        )

        val productsSearchByLocationUrl = apiUrl(
            "products/search_by_location/"
        )

        val stopsSearchUrl = apiUrl(
            "stops/search/"
        )

        private val taxCodesPath = "tax_codes/request_types/?vendor=${AppStorage.getInstance().agencyId}"

        val taxCodesFullUrl = "https://tickets-backend.example/$taxCodesPath"

        fun formatInvoiceUrl(invoiceId: String): String =
            String.format(invoiceUrlFormat, invoiceId)

        fun formatPurchaseUrl(purchaseCode: String): String =
            String.format(purchaseUrlFormat, purchaseCode)

        fun formatInvoiceSendUrl(invoiceId: String): String =
            String.format(invoiceSendUrlFormat, invoiceId)

        fun formatPurchaseTransferUrl(ticketId: String): String =
            String.format(purchaseTransferUrlFormat, ticketId)

        private fun apiUrl(path: String) = "https://tickets-backend.example/api/v2/$path"
    }
}
