package ir.pelvidor.chat

import ir.pelvidor.wire.PassCheckoutRequest
import ir.pelvidor.wire.PassCheckoutResponse
import ir.pelvidor.wire.PassOfferResponse
import ir.pelvidor.wire.StoreRedeemRequest
import ir.pelvidor.wire.SubscriptionStatus
import ir.pelvidor.wire.apiJson
import java.net.URLEncoder

/** Whether a subscription was ever bought. */
fun SubscriptionStatus.everBought(): Boolean = sku != null || expiresAt != null

/**
 * Subscription endpoints over [ApiClient].
 *
 * Every method returns the server's answer.
 */
class BillingApi(
    private val api: ApiClient,
    // Bazaar is the default; Myket uses MYKET_REDEEM_PATH.
    private val redeemPath: String = BAZAAR_REDEEM_PATH,
) {
    /** The current subscription. */
    suspend fun status(): SubscriptionStatus =
        apiJson.decodeFromString(SubscriptionStatus.serializer(), api.request("/billing/subscription"))

    /** Registers a store purchase. */
    suspend fun redeem(request: StoreRedeemRequest): SubscriptionStatus {
        val body = apiJson.encodeToString(StoreRedeemRequest.serializer(), request)
        // The store path is fixed at construction, so one instance redeems with one store only.
        return apiJson.decodeFromString(SubscriptionStatus.serializer(), api.request(redeemPath, "POST", body))
    }

    /**
     * The offer for the pass at [path], with the optional [discountCode]
     * sent as a query parameter.
     */
    suspend fun offer(path: String, discountCode: String? = null): PassOfferResponse {
        // A null code sends no query, but an empty one still sends "?discountCode=". URLEncoder
        // uses form encoding, so "SAVE 10" goes out as "SAVE+10".
        val query = if (discountCode != null) "?discountCode=${URLEncoder.encode(discountCode, "UTF-8")}" else ""
        // [path] is joined as given, so "/pass" gives "/pass/offer" and a trailing slash would
        // double it.
        return apiJson.decodeFromString(PassOfferResponse.serializer(), api.request("$path/offer$query"))
    }

    /** Starts a checkout for the pass at [path]. */
    suspend fun checkout(path: String, request: PassCheckoutRequest): PassCheckoutResponse {
        val body = apiJson.encodeToString(PassCheckoutRequest.serializer(), request)
        return apiJson.decodeFromString(PassCheckoutResponse.serializer(), api.request("$path/checkout", "POST", body))
    }

    companion object {
        const val BAZAAR_REDEEM_PATH = "/billing/bazaar/subscription"
        const val MYKET_REDEEM_PATH = "/billing/myket/purchase"
    }
}
