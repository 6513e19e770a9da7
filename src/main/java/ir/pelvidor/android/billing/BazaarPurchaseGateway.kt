/*
 * Turns the Poolakey billing client into suspend calls for the chat's purchase interface, covering
 * both restoring owned subscriptions and buying a new one. Both public calls first go through
 * connect, which opens a connection and reuses it while its state reads Connected. They then
 * switch to the main thread and wrap one Poolakey callback block in a cancellable coroutine. Each
 * callback resumes that coroutine at most once, guarded by isActive. The receipt extension at the
 * bottom is the single filter deciding which purchase records become receipts on either path.
 */
package ir.pelvidor.android.billing

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.exception.BazaarNotFoundException
import ir.cafebazaar.poolakey.request.PurchaseRequest
import ir.pelvidor.chat.PurchaseGateway
import ir.pelvidor.chat.PurchaseOutcome
import ir.pelvidor.chat.PurchaseReceipt
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.PurchaseState

/**
 * Buys — and reads back — subscriptions through Cafe Bazaar's Poolakey library, and maps what
 * Bazaar reports onto the chat's own [PurchaseOutcome] / [PurchaseReceipt].
 *
 * Two entry points, one connection: once connected, the connection is reused.
 */
class BazaarPurchaseGateway(
    context: Context,
    private val activity: () -> ComponentActivity?,
) : PurchaseGateway {

    private val appContext = context.applicationContext
    /**
     * Built once per gateway; every connect, query and purchase goes through this one instance.
     */
    private val payment = Payment(
        appContext,
        // Local signature checking is turned off.
        PaymentConfiguration(SecurityCheck.Disable),
    )

    /**
     * Null until the first connect, and replaced by each later connect, so a dropped connection is
     * simply reopened on the next request.
     */
    private var connection: Connection? = null

    override suspend fun restore(): List<PurchaseReceipt> {
        // An unreachable billing service gives an empty restore, the same result as owning no
        // subscriptions.
        if (!connect()) return emptyList()
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                payment.getSubscribedProducts {
                    querySucceed { purchases ->
                        if (continuation.isActive) {
                            // mapNotNull drops every record that receipt rejects; for example, two
                            // purchased subscriptions plus one in another state resume with two
                            // receipts.
                            continuation.resume(purchases.mapNotNull { it.receipt() })
                        }
                    }
                    queryFailed { error ->
                        // A failed query is treated as having nothing to restore.
                        Log.w(TAG, "could not read subscriptions: ${error.reason()}")
                        if (continuation.isActive) continuation.resume(emptyList())
                    }
                }
            }
        }
    }

    override suspend fun subscribe(productId: String, payload: String): PurchaseOutcome {
        if (!connect()) return PurchaseOutcome.Unavailable
        // Resolved only after connecting, so a missing activity fails the call without starting
        // the purchase flow, while the connection stays open.
        val host = activity() ?: return PurchaseOutcome.Failed("no activity to launch from")
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                val request = PurchaseRequest(productId, payload)
                payment.subscribeProduct(host.activityResultRegistry, request) {
                    purchaseSucceed { purchase ->
                        val receipt = purchase.receipt()
                        // The receipt is built before this check, but a caller that was cancelled
                        // gets nothing resumed.
                        if (!continuation.isActive) return@purchaseSucceed
                        // A success whose record fails receipt (not PURCHASED, or a blank token or
                        // product id) still ends as Failed.
                        continuation.resume(
                            if (receipt != null) PurchaseOutcome.Bought(receipt)
                            else PurchaseOutcome.Failed("purchase carried no token"),
                        )
                    }
                    purchaseCanceled {
                        if (continuation.isActive) continuation.resume(PurchaseOutcome.Cancelled)
                    }
                    purchaseFailed { error ->
                        Log.w(TAG, "purchase failed: ${error.reason()}")
                        if (continuation.isActive) {
                            continuation.resume(PurchaseOutcome.Failed("purchaseFailed ${error.reason()}"))
                        }
                    }
                    failedToBeginFlow { error ->
                        // No Bazaar app to launch reads as Unavailable rather than as a failure.
                        Log.w(TAG, "could not open Bazaar: ${error.reason()}")
                        if (continuation.isActive) {
                            continuation.resume(
                                if (error is BazaarNotFoundException) PurchaseOutcome.Unavailable
                                else PurchaseOutcome.Failed("failedToBeginFlow ${error.reason()}"),
                            )
                        }
                    }
                }
            }
        }
    }

    private suspend fun connect(): Boolean {
        // Fast path: an existing connected connection is reused with no callback round trip.
        if (connection?.state == ConnectionState.Connected) return true
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                var settled = false
                fun settle(value: Boolean) {
                    if (!settled && continuation.isActive) {
                        settled = true
                        continuation.resume(value)
                    }
                }
                // The returned connection is stored so that the next call's fast path can read its
                // state.
                connection = payment.connect {
                    connectionSucceed { settle(true) }
                    connectionFailed { error ->
                        Log.w(TAG, "bazaar unavailable: ${error.reason()}")
                        settle(false)
                    }
                    // A disconnect before success counts as a failed connect.
                    disconnected { settle(false) }
                }
            }
        }
    }

    companion object {
        private const val TAG = "ppf.billing"
    }
}

private const val TAG = "ppf.billing"

/**
 * Describes a failure by its exception CLASS + message, falling back to "no message"
 * when the throwable carries none.
 */
private fun Throwable.reason(): String = "${javaClass.simpleName}: ${message ?: "no message"}"

/** A [PurchaseInfo] is qualifying only if it is PURCHASED and carries the verification material. */
private fun PurchaseInfo.receipt(): PurchaseReceipt? {
    // All three checks must pass; for example, a PURCHASED record with a blank token yields null.
    if (purchaseState != PurchaseState.PURCHASED ||
        purchaseToken.isBlank() ||
        productId.isBlank()
    ) return null
    // A blank JSON or signature becomes null rather than an empty string; with the local signature
    // check disabled, both are passed on as they are.
    return PurchaseReceipt(
        productId,
        purchaseToken,
        originalJson.takeIf { it.isNotBlank() },
        dataSignature.takeIf { it.isNotBlank() },
    )
}
