/*
 * Runs the BillingStore that store builds use against StandIn's API, with each store gateway
 * attached to a bare Robolectric activity. Each test signs up a new account and builds the store
 * with that store's redeem path. It then calls subscribe and restore and polls the store's state.
 * While polling, it idles the main looper so that work posted to Dispatchers.Main gets to run.
 * Payment.owned is static state the gateway reads. A test adds a receipt to it, and the After hook
 * clears it so no receipt carries into the next test.
 */
package ir.pelvidor.android

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.PurchaseState
import ir.pelvidor.StandIn
import ir.pelvidor.android.billing.BazaarPurchaseGateway
import ir.pelvidor.android.billing.MyketPurchaseGateway
import ir.pelvidor.chat.ApiClient
import ir.pelvidor.chat.AuthApi
import ir.pelvidor.chat.BillingApi
import ir.pelvidor.chat.BillingNotice
import ir.pelvidor.chat.BillingState
import ir.pelvidor.chat.BillingStore
import ir.pelvidor.chat.MemorySessionCookies
import ir.pelvidor.chat.PurchaseGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Store builds: purchase and restore through the Bazaar and Myket gateways, whose billing stand-ins answer unpaid. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * A single started ComponentActivity per test instance; each gateway receives it both directly
     * and through its activity lambda.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Removes receipts a test added to the static Payment.owned, which would otherwise outlive the
     * test.
     */
    @After fun forget() = Payment.owned.clear()

    /** The billing store a store build's container makes, for a new stand-in account. */
    private fun billing(redeemPath: String, gateway: PurchaseGateway): BillingStore {
        // The session cookie lives only in this MemorySessionCookies, so the store acts as the
        // account signed up on the next line.
        val api = ApiClient(StandIn.url, MemorySessionCookies(), "test")
        runBlocking { AuthApi(api).signUp("Sara", StandInApp.newEmail(), "password1", null) }
        // The store posts its work to Dispatchers.Main, which is the Robolectric main looper, so
        // await must idle that looper. SupervisorJob keeps one failed child from cancelling the
        // others, and the trailing lambda does nothing.
        return BillingStore(BillingApi(api, redeemPath), gateway, CoroutineScope(SupervisorJob() + Dispatchers.Main), {})
    }

    /**
     * Polls for up to 10 seconds, then returns the latest state even if done never matched, so the
     * assertion that follows fails showing that state.
     */
    private fun BillingStore.await(done: (BillingState) -> Boolean): BillingState {
        val until = System.currentTimeMillis() + 10_000
        while (!done(state.value) && System.currentTimeMillis() < until) {
            // Runs the tasks queued on the main looper, which carry the store's state updates,
            // before sleeping 10 ms and checking again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return state.value
    }

    @Test fun bazaarCannotSellAndItsReceiptsGoToTheServer() {
        val store = billing(BillingApi.BAZAAR_REDEEM_PATH, BazaarPurchaseGateway(activity) { activity })
        store.subscribe("account-1")
        // subscribe ends with storeUnavailable set instead of a purchase, because the gateway
        // answers unpaid.
        assertTrue(store.await { it.storeUnavailable }.storeUnavailable)
        store.restore()
        // With no receipt held, restore reports NOTHING_TO_RESTORE as a notice, not as a refusal.
        assertEquals(BillingNotice.NOTHING_TO_RESTORE, store.await { it.notice != null }.notice)
        // A receipt the store still holds is handed to the server, which refuses it.
        Payment.owned += PurchaseInfo("PelvidorMonthlyPlus", "token-1", PurchaseState.PURCHASED)
        store.restore()
        // The server rejects the token, and the store surfaces the server's code purchase_invalid
        // as refusal.
        assertEquals("purchase_invalid", store.await { it.refusal != null }.refusal)
    }

    @Test fun myketHasNothingToSellOrRestore() {
        // Registers the store app's package so the gateway finds it installed; the test still
        // expects subscribe to end unavailable.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "ir.mservices.market" })
        val store = billing(BillingApi.MYKET_REDEEM_PATH, MyketPurchaseGateway(activity, "key") { activity })
        store.subscribe("account-1")
        assertTrue(store.await { it.storeUnavailable }.storeUnavailable)
        store.restore()
        assertEquals(BillingNotice.NOTHING_TO_RESTORE, store.await { it.notice != null }.notice)
    }

    companion object {
        /**
         * Sets the StandIn system properties once, before any store in this class builds its
         * client.
         */
        @BeforeClass @JvmStatic fun standIn() = StandInApp.use()
    }
}
