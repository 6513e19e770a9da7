// Stand-in for Cafe Bazaar's Poolakey billing library (not served by any registry here), with only
// the members the app calls. Bazaar's billing service can't be had here, so it answers unpaid: the
// connection succeeds, the account owns no subscription, and a purchase can't begin because the
// Bazaar app isn't installed. Only tests put purchases into [Payment.owned].
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.exception.BazaarNotFoundException
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(context: Context, config: PaymentConfiguration) {
    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val connection = Connection(ConnectionState.Connected)
        ConnectionCallback().apply(callback).succeed()
        return connection
    }

    fun getSubscribedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        PurchaseQueryCallback().apply(callback).succeed(owned.toList())
    }

    fun subscribeProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        PurchaseCallback().apply(callback).failedToBegin(BazaarNotFoundException())
    }

    companion object {
        /** The subscriptions this account owns: none, unless a test adds one. */
        val owned = mutableListOf<PurchaseInfo>()
    }
}

class Connection(val state: ConnectionState)

enum class ConnectionState { Connected, Disconnected }

class ConnectionCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    internal var lost: () -> Unit = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { failed = block }
    fun disconnected(block: () -> Unit) { lost = block }
}

class PurchaseQueryCallback {
    internal var succeed: (List<PurchaseInfo>) -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { succeed = block }
    fun queryFailed(block: (Throwable) -> Unit) { failed = block }
}

class PurchaseCallback {
    internal var succeed: (PurchaseInfo) -> Unit = {}
    internal var canceled: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    internal var failedToBegin: (Throwable) -> Unit = {}
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { failedToBegin = block }
}
