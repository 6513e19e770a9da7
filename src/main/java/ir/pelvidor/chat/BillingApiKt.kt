@file:JvmName("BillingApiKt")

package ir.pelvidor.chat

import ir.pelvidor.wire.SubscriptionStatus

/** Whether a subscription was ever bought. */
fun SubscriptionStatus.everBought(): Boolean = sku != null || expiresAt != null
