// Stand-in for Myket's in-app billing client (not served by any registry here), with only the
// members the app calls. Myket's billing service can't be had here, so it answers unpaid: setup
// reports the service unavailable, the inventory holds nothing, and a purchase flow ends with the
// item unavailable. Only tests put purchases into [IabHelper.owned].
package ir.myket.billingclient

import android.app.Activity
import android.content.Context
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Inventory
import ir.myket.billingclient.util.Purchase

class IabHelper(context: Context, publicKey: String) {
    fun interface OnIabSetupFinishedListener { fun onIabSetupFinished(result: IabResult) }
    fun interface QueryInventoryFinishedListener { fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) }
    fun interface OnIabPurchaseFinishedListener { fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) }

    fun startSetup(listener: OnIabSetupFinishedListener) {
        listener.onIabSetupFinished(IabResult(BILLING_UNAVAILABLE, "Billing service unavailable: Myket is not installed"))
    }

    fun queryInventoryAsync(querySkuDetails: Boolean, listener: QueryInventoryFinishedListener) {
        listener.onQueryInventoryFinished(IabResult(OK, "Inventory refresh successful."), Inventory(owned.toList()))
    }

    fun launchPurchaseFlow(act: Activity, sku: String, itemType: String, listener: OnIabPurchaseFinishedListener, extraData: String) {
        listener.onIabPurchaseFinished(IabResult(ITEM_UNAVAILABLE, "Item unavailable"), null)
    }

    companion object {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 3

        /** The purchases this account owns: none, unless a test adds one. */
        val owned = mutableListOf<Purchase>()
    }
}
