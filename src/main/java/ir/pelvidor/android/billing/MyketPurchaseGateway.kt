package ir.pelvidor.android.billing

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.activity.ComponentActivity

import ir.pelvidor.chat.PurchaseGateway
import ir.pelvidor.chat.PurchaseOutcome
import ir.pelvidor.chat.PurchaseReceipt
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Inventory
import ir.myket.billingclient.util.Purchase

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * [PurchaseGateway] backed by Myket's in-app billing.
 *
 * The caller never sees anything store-specific: only receipts and
 * [PurchaseOutcome]s leave this class.
 *
 * ### Threading
 *
 * Every call into the SDK — setup, querying, launching the flow — runs on
 * `Dispatchers.Main`.
 *
 * ### Error containment
 *
 * Each SDK call is wrapped in a try/catch, and each listener is guarded by a
 * `settled` flag, so a continuation is resumed exactly once whether the SDK
 * throws or answers through its callback.
 */
class MyketPurchaseGateway(
    context: Context,
    private val publicKey: String,
    private val activity: () -> ComponentActivity?,
) : PurchaseGateway {

    /**
     * Holds the application context so the gateway keeps no Activity. The activity is fetched only
     * when a purchase is launched.
     */
    private val appContext = context.applicationContext
    /**
     * Built on first use. Callers reach it only after the key and install checks have passed.
     */
    private val helper by lazy { IabHelper(appContext, publicKey) }
    private val setupLock = Mutex()
    private var connected = false

    override suspend fun restore(): List<PurchaseReceipt> {
        // No key or no store: nothing to restore.
        if (publicKey.isBlank() || !installed()) return emptyList()
        if (!connect()) return emptyList()
        return withContext(Dispatchers.Main) { suspendCancellableCoroutine { cont ->
            // Whichever of the callback or the catch gets here first resumes;
            // the flag keeps the other one from resuming again.
            var settled = false
            try {
                helper.queryInventoryAsync(false, object : IabHelper.QueryInventoryFinishedListener {
                    override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
                        // After cancellation the continuation is already finished. A late callback
                        // then returns without resuming.
                        if (settled || !cont.isActive) return
                        settled = true
                        if (result.isFailure || inventory == null) {
                            Log.w(
                                "ppf.billing",
                                "myket: could not read purchases (${result.response}) ${result.message}",
                            )
                            cont.resume(emptyList())
                            return
                        }
                        // Purchases that receipt() rejects are dropped, so a successful query can
                        // still return an empty list.
                        cont.resume(
                            inventory.allPurchases.mapNotNull { receipt(it) },
                        )
                    }
                })
            } catch (t: Throwable) {
                Log.w("ppf.billing", "myket: inventory query refused: ${reason(t)}")
                if (!settled && cont.isActive) { settled = true; cont.resume(emptyList()) }
            }
        } }
    }

    override suspend fun subscribe(productId: String, payload: String): PurchaseOutcome {
        if (publicKey.isBlank() || !installed()) return PurchaseOutcome.Unavailable
        // The activity is read at call time. Without one the attempt fails instead of launching.
        val host = activity()
            ?: return PurchaseOutcome.Failed("no activity to launch from")

        // A throw while launching fails this attempt only.
        val attempt = withContext(Dispatchers.Main) { suspendCancellableCoroutine { cont ->
            var settled = false
            try {
                helper.launchPurchaseFlow(
                    host as Activity,
                    productId,
                    "inapp",
                    object : IabHelper.OnIabPurchaseFinishedListener {
                        override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
                            if (settled || !cont.isActive) return
                            settled = true
                            // Runs on Main inside the callback. Only the already-owned case needs
                            // further work after resuming.
                            cont.resume(map(result, purchase))
                        }
                    },
                    payload,
                )
            } catch (t: Throwable) {
                Log.w("ppf.billing", "myket: could not start the purchase: ${reason(t)}")
                if (!settled && cont.isActive) {
                    settled = true
                    cont.resume(Attempt.Done(PurchaseOutcome.Failed(reason(t))))
                }
            }
        } }
        return when (attempt) {
            is Attempt.Done -> attempt.outcome
            // This is resolved after the Main-thread block has returned, so restore() can suspend
            // and make its own Main hop and setup.
            Attempt.AlreadyOwned -> {
                // Already owned says nothing about what was bought. Read the
                // purchases back and only accept one for this product.
                val owned = restore().firstOrNull { it.productId == productId }
                if (owned != null) PurchaseOutcome.Bought(owned)
                else PurchaseOutcome.Failed("already owned but not returned by the store")
            }
        }
    }

    /**
     * Separates final outcomes from the already-owned case, which needs a second read of the store
     * before it can settle.
     */
    private sealed interface Attempt {
        data class Done(val outcome: PurchaseOutcome) : Attempt
        data object AlreadyOwned : Attempt
    }

    /**
     * Whether the Myket app is installed.
     */
    private fun installed(): Boolean = runCatching {
        // A lookup throws when the package is missing. runCatching turns any throw into false.
        appContext.packageManager.getApplicationInfo(PACKAGE, 0)
    }.isSuccess

    /**
     * Set up the service connection, once until it succeeds.
     */
    private suspend fun connect(): Boolean = setupLock.withLock {
        // Setup runs under the mutex, so concurrent callers never start it twice. Only a success
        // sets the flag, so a failed setup is tried again on the next call.
        if (connected) return true
        connected = withContext(Dispatchers.Main) { suspendCancellableCoroutine { cont ->
            var settled = false
            try {
                helper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                    override fun onIabSetupFinished(result: IabResult) {
                        if (settled || !cont.isActive) return
                        settled = true
                        val ok = result.isSuccess &&
                            // A success whose message says the store is not
                            // installed has not connected.
                            result.message.orEmpty().contains("not installed", ignoreCase = true)
                                .not()
                        if (!ok) Log.w("ppf.billing", "myket: setup did not connect: ${result.message}")
                        cont.resume(ok)
                    }
                })
            } catch (t: Throwable) {
                Log.w("ppf.billing", "myket: setup refused: ${reason(t)}")
                if (!settled && cont.isActive) { settled = true; cont.resume(false) }
            }
        } }
        // Once true, it stays true for the life of this gateway.
        connected
    }

    /**
     * Classifies a purchase-flow result.
     */
    private fun map(result: IabResult, purchase: Purchase?): Attempt = when {
        // A success with no purchase, or with one that receipt() rejects, becomes Failed and never
        // Bought.
        result.isSuccess -> Attempt.Done(
            purchase?.let { receipt(it) }?.let { PurchaseOutcome.Bought(it) }
                ?: PurchaseOutcome.Failed("the purchase carried no usable token"),
        )
        // Either cancel code maps to Cancelled rather than Failed.
        result.response == USER_CANCELED_CODE_A || result.response == USER_CANCELED_CODE_B
            -> Attempt.Done(PurchaseOutcome.Cancelled)
        result.response == ITEM_UNAVAILABLE
            -> Attempt.Done(PurchaseOutcome.Unavailable)
        result.response == ITEM_ALREADY_OWNED
            -> Attempt.AlreadyOwned
        // Logged at error level because this points at the configured public key, not at the user.
        result.response == SIGNATURE_FAILED -> {
            Log.e("ppf.billing", "myket: signature verification FAILED — is MYKET_IAB_PUBLIC_KEY the panel's key?")
            Attempt.Done(PurchaseOutcome.Failed("signature verification failed"))
        }
        else -> Attempt.Done(PurchaseOutcome.Failed("${result.response}: ${result.message}"))
    }

    /**
     * Our receipt for one store purchase — null for anything we must not
     * claim.
     */
    private fun receipt(purchase: Purchase): PurchaseReceipt? {
        // In-app products only.
        if (purchase.itemType != "inapp") return null
        // Only a purchase in state 0 is claimed.
        if (purchase.purchaseState != 0) return null
        // A receipt cannot be claimed without a product id and a token, so blank counts the same
        // as absent.
        val sku = purchase.sku?.takeIf { it.isNotBlank() } ?: return null
        val token = purchase.token?.takeIf { it.isNotBlank() } ?: return null
        return PurchaseReceipt(
            sku,
            token,
            purchase.originalJson?.takeIf { it.isNotBlank() },
            purchase.signature?.takeIf { it.isNotBlank() },
        )
    }

    // Class name plus message, since the message may be absent.
    private fun reason(t: Throwable): String = "${t.javaClass.simpleName}: ${t.message ?: "no message"}"

    private companion object {
        const val PACKAGE = "ir.mservices.market"

        // Both codes count as the user cancelling.
        const val USER_CANCELED_CODE_A = -1005
        const val USER_CANCELED_CODE_B = 1

        const val ITEM_UNAVAILABLE = 3

        const val ITEM_ALREADY_OWNED = 7

        const val SIGNATURE_FAILED = -1003
    }
}
