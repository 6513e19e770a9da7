package ir.pelvidor.android.store

import ir.pelvidor.chat.PurchaseGateway
import ir.pelvidor.chat.WebCheckout

/**
 * How one flavor takes money.
 */
interface Purchases {

    /**
     * Paid by going to a checkout page handed over by [WebCheckout].
     */
    class Bank(val checkout: WebCheckout) : Purchases

    /**
     * Paid through a store purchase flow.
     */
    class Store(
        val redeemPath: String,
        val productId: String,
        /** The purchase flow itself; may be absent. */
        val gateway: PurchaseGateway?,
    ) : Purchases
}
