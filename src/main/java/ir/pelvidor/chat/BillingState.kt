package ir.pelvidor.chat

import ir.pelvidor.wire.PassOfferResponse
import ir.pelvidor.wire.SubscriptionStatus

/** Billing/Pass UI state. */
data class BillingState(
    val status: SubscriptionStatus? = null,
    /** A purchase / redemption is in flight. */
    val busy: Boolean = false,
    val notice: BillingNotice? = null,
    /** Refusal message shown to the user. */
    val refusal: String? = null,
    val offline: Boolean = false,
    val storeUnavailable: Boolean = false,
    val webCheckout: Boolean = false,
    val offer: PassOfferResponse? = null,
    /** Waiting for the payment to complete. */
    val awaitingPayment: Boolean = false,
    /** A redeem code is in flight. */
    val checkingCode: Boolean = false,
)
