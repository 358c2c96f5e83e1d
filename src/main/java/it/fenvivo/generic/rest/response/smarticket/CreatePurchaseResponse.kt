/*
 * Response to creating a purchase: the JSON data object becomes a nested PurchaseData whose fields
 * cannot be set from outside. The outer getters forward to it and return null if data is missing.
 * After reading, a present transaction date is passed to DateUtils.parseDate with a six-digit
 * fraction pattern in GMT.
 */
package it.fenvivo.generic.rest.response.smarticket

import it.fenvivo.generic.rest.response.base.Response

import unnamed.DateUtils
import unnamed.JsonField

class CreatePurchaseResponse : Response() {

  @JsonField("data")
  private var data: PurchaseData? = null

  fun getAddInfo5(): String? = data?.addInfo5

  fun getChangePayInstrument(): Boolean? = data?.changePayInstrument

  fun getFreeText(): String? = data?.freeText

  fun getInvoiceId(): String? = data?.invoiceId

  fun getMerchantId(): String? = data?.merchantId

  fun getPaygwEndpoint(): String? = data?.paygwEndpoint

  fun getPaymentMethods(): String? = data?.paymentMethods

  fun getId(): String? = data?.id

  fun getProductItems(): Int? = data?.productItems

  fun getProductName(): String? = data?.productName

  fun getTotalAmount(): Double? = data?.totalAmount

  fun getTransactionDate(): String? = data?.transactionDate

  fun getTransactionId(): String? = data?.transactionId

  fun getAddInfo1(): String? = data?.addInfo1

  fun getAddInfo2(): String? = data?.addInfo2

  fun getAddInfo3(): String? = data?.addInfo3

  fun getAddInfo4(): String? = data?.addInfo4

  /**
   * Calls super first, so the base post-read behaviour still runs before the date check.
   */
  override fun afterRead() {
    super.afterRead()
    val date = getTransactionDate()
    // Skips both null and empty strings, so a missing date never reaches the parser.
    if (date != null && date.isNotEmpty()) {
      // the parsed value is not kept
      DateUtils.parseDate(
        date, "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZ",
        "GMT"
      )
    }
  }

  /**
   * Defaults apply when a key is absent: strings start empty, product_items starts at 1 and
   * change_pay_instrument at false, while transaction_date and total_amount start null. Once data
   * exists, the getters return these defaults rather than null unless the JSON supplies other
   * values.
   */
  class PurchaseData {

    @JsonField("transaction_date")
    var transactionDate: String? = null
      private set
    @JsonField("total_amount")
    var totalAmount: Double? = null
      private set
    @JsonField("invoice_id")
    var invoiceId = ""
      private set
    @JsonField("merchant_id")
    var merchantId = ""
      private set
    @JsonField("transaction_id")
    var transactionId = ""
      private set
    @JsonField("id")
    var id = ""
      private set
    @JsonField("product_name")
    var productName = ""
      private set
    @JsonField("product_items")
    var productItems: Int? = 1
      private set
    @JsonField("cart_validity_seconds")
    private var cartValiditySeconds: Int? = 0
    @JsonField("free_text")
    var freeText = ""
      private set
    @JsonField("add_info_1")
    var addInfo1 = ""
      private set
    @JsonField("add_info_2")
    var addInfo2 = ""
      private set
    @JsonField("add_info_3")
    var addInfo3 = ""
      private set
    @JsonField("add_info_4")
    var addInfo4 = ""
      private set
    @JsonField("add_info_5")
    var addInfo5 = ""
      private set
    @JsonField("change_pay_instrument")
    var changePayInstrument: Boolean? = false
      private set
    @JsonField("paygw_endpoint")
    var paygwEndpoint = ""
      private set
    @JsonField("payment_methods")
    var paymentMethods = ""
      private set

    constructor()

  }

}
