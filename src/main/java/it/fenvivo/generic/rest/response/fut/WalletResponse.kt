/*
 * A base response whose "data" JSON object is parsed into a Wallet and exposed read-only; it is
 * null when the object is absent.
 */
package it.fenvivo.generic.rest.response.fut

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.Wallet

class WalletResponse : Response() {

    @JsonField("data")
    private var _wallet: Wallet? = null
    val wallet: Wallet?
        get() = _wallet
}
